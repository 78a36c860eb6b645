/*
 * start() opens the microphone and a sink, then hands both to a worker thread that runs recordLoop
 * until stop() clears running. pause() and resume() only flip a flag that the loop checks, parking
 * the loop on pauseLock. The loop scales the samples, feeds them to WavSink or M4aSink and polls
 * free disk space. Anything it throws is kept in engineError, so stop() can join the thread,
 * delete a file that is too small and rethrow. Each sink turns its file into a readable one in
 * finish(), and its finished flag makes later calls do nothing. The file-level helpers write the
 * little-endian WAV header and the PCM bytes.
 */
package info.telmelio.app.recording

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.SystemClock
import info.telmelio.app.files.plannerRecordingsDir
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.model.AppSection
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeoutException
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Records the microphone (44.1 kHz, mono, 16-bit PCM) on a thread of its own into a WAV file or,
 * through MediaCodec AAC and MediaMuxer, an M4A file. The gain is applied to every sample with
 * clipping; the peak level is reported every AUDIO_LEVEL_INTERVAL_MS. A failure on the recording
 * thread reaches onFailure; stop() then throws AudioRecorderFailure with what was saved.
 */
internal class AudioRecorder(
    private val context: Context,
    private val onFailure: (Throwable) -> Unit,
    private val onAudioLevel: (Float) -> Unit,
) {
    /**
     * Pause and stop change their flags under this lock, and the worker waits on it, so a
     * notifyAll can't slip in between the worker testing the flags and calling wait().
     */
    private val pauseLock = Object()
    /**
     * Volatile because start(), pause() and stop() write these flags on the caller's thread while
     * the worker reads them on every pass.
     */
    @Volatile private var running = false
    @Volatile private var paused = false
    /**
     * Set by the worker when recordLoop throws, read by stop() after the join, and cleared by each
     * start().
     */
    @Volatile private var engineError: Throwable? = null
    private var thread: Thread? = null
    /**
     * Kept so that stop() can check the file's size, or delete it, after the worker has ended.
     */
    private var outputFile: File? = null
    /**
     * Kept for stop(), which chooses the minimum valid file size by format.
     */
    private var format = RecordingFormat.Wav

    /**
     * No permission check is made here; callers must already hold the microphone permission.
     */
    @SuppressLint("MissingPermission")
    fun start(gain: Float, section: AppSection, compressToM4a: Boolean): File {
        format = if (compressToM4a) RecordingFormat.M4a else RecordingFormat.Wav
        val directory = if (section == AppSection.Planner) context.plannerRecordingsDir() else context.recordingsDir()
        val file = File(directory, newRecordingFileName(format.extension))
        // getMinBufferSize returns a negative error code for an unsupported configuration, and the
        // check below turns that into an IllegalStateException.
        val minBufferBytes = AudioRecord.getMinBufferSize(WAV_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minBufferBytes > 0) { "Микрофон недоступен" }
        // The buffer is twice the minimum but at least 4096 bytes: a minimum of 3528 gives 7056,
        // and a minimum of 1000 gives 4096. Half of this value, in samples, becomes the worker's
        // read size.
        val bufferBytes = maxOf(minBufferBytes * 2, 4096)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            WAV_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferBytes,
        )
        // An AudioRecord that failed to initialize is released before the error is thrown, so the
        // microphone is not left held.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("Микрофон недоступен")
        }
        // Creating a sink opens or truncates the file. If that fails, the recorder is released and
        // the file removed before the error propagates.
        val sink = try {
            if (format == RecordingFormat.M4a) M4aSink(file) else WavSink(file)
        } catch (error: Throwable) {
            record.release()
            file.delete()
            throw error
        }
        record.startRecording()
        // The flags are reset before the thread starts, so the new worker never sees running=false
        // or an engineError left from an earlier session.
        running = true
        paused = false
        engineError = null
        outputFile = file
        // bufferBytes / 2 turns bytes into 16-bit samples: 7056 bytes gives reads of 3528 samples.
        thread = Thread({ recordLoop(record, sink, gain, bufferBytes / 2) }, "TelmeLioAudioRecorder").apply { start() }
        return file
    }

    /**
     * Only sets the flag. The worker notices it after its current read, stops the AudioRecord and
     * waits on pauseLock.
     */
    fun pause() = synchronized(pauseLock) { paused = true }

    /**
     * Wakes the waiting worker, which restarts capture before its next read.
     */
    fun resume() = synchronized(pauseLock) {
        paused = false
        pauseLock.notifyAll()
    }

    /**
     * Returns the saved file, or null when it stayed under minimumRecordingFileSize (it is deleted).
     */
    fun stop(): File? {
        // running is cleared under the lock, and notifyAll wakes a worker that is waiting while
        // paused; without this a paused worker would never leave its wait.
        synchronized(pauseLock) {
            running = false
            pauseLock.notifyAll()
        }
        val worker = thread
        var stopError: Throwable? = null
        if (worker != null) {
            // Waits up to 15 s for the loop to end and finish its sink, then interrupts and waits
            // 1 s more. A worker still alive after that is reported as a TimeoutException.
            worker.join(RECORDING_STOP_TIMEOUT_MS)
            if (worker.isAlive) {
                worker.interrupt()
                worker.join(RECORDING_INTERRUPT_GRACE_MS)
                if (worker.isAlive) stopError = TimeoutException("Запись не остановилась вовремя")
            }
        }
        thread = null
        val file = outputFile ?: return null
        // A file shorter than minimumRecordingFileSize is deleted. A WAV of exactly 44 bytes,
        // header only, is still kept, while an M4A under 512 bytes is dropped.
        val kept = file.takeIf { it.isFile && it.length() >= minimumRecordingFileSize(format) }
        if (kept == null) file.delete()
        // A stop timeout takes precedence over a worker error. Either way the kept file, which may
        // be null, travels inside the exception so callers can still offer it.
        val failure = stopError ?: engineError
        if (failure != null) {
            throw AudioRecorderFailure(failure.message ?: "Ошибка записи", failure, kept)
        }
        return kept
    }

    /**
     * Runs on the worker thread until running turns false or something throws. It owns record and
     * sink, and the finally block releases the recorder on every exit.
     */
    private fun recordLoop(record: AudioRecord, sink: AudioSink, gain: Float, bufferSamples: Int) {
        val buffer = ShortArray(bufferSamples)
        var reads = 0
        var lastLevelAt = 0L
        var capturing = true
        try {
            while (running) {
                // The AudioRecord is stopped while paused so no audio builds up in it. capturing
                // records whether capture has to be restarted on resume.
                if (paused) {
                    if (capturing) record.stop()
                    capturing = false
                    // Both flags are checked again under the lock. A resume() or stop() that ran
                    // after the unlocked check has already changed them, so no wake-up is lost.
                    synchronized(pauseLock) { while (paused && running) pauseLock.wait() }
                    continue
                }
                if (!capturing) {
                    record.startRecording()
                    capturing = true
                }
                // A blocking read. A negative count is an AudioRecord error code, and the check
                // turns it into an exception that the catch below handles.
                val count = record.read(buffer, 0, buffer.size)
                check(count >= 0) { "Ошибка чтения микрофона ($count)" }
                if (count == 0) continue
                var peak = 0
                for (i in 0 until count) {
                    // Gain is applied with rounding and then clipped to the 16-bit range: a sample
                    // of 20000 at gain 2.0 becomes 40000 and is stored as 32767.
                    val sample = (buffer[i] * gain).roundToInt().coerceIn(-32768, 32767)
                    buffer[i] = sample.toShort()
                    // abs(-32768) is 32768, so the reported level can reach 32768/32767, slightly
                    // above 1; RecordingSessionStore clamps it.
                    peak = maxOf(peak, abs(sample))
                }
                sink.write(buffer, count)
                val now = SystemClock.elapsedRealtime()
                // Levels are reported at most once per 80 ms. lastLevelAt starts at 0, so the
                // first successful read always reports.
                if (now - lastLevelAt >= AUDIO_LEVEL_INTERVAL_MS) {
                    lastLevelAt = now
                    onAudioLevel(peak / 32767f)
                }
                reads += 1
                // Free space is checked only on every 200th read. With 3528-sample reads at 44.1
                // kHz, that is once per 16 s of audio.
                if (reads % RECORDING_DISK_CHECK_INTERVAL == 0 &&
                    sink.file.parentFile!!.usableSpace < MIN_RECORDING_FREE_SPACE_BYTES
                ) {
                    error("Недостаточно свободного места для записи")
                }
            }
            // Normal exit: WavSink rewrites its header, and M4aSink flushes the encoder and closes
            // the muxer.
            sink.finish()
        } catch (error: Throwable) {
            // The sink is closed so that what was written so far stays a playable file.
            runCatching { sink.finish() }
            // running is read before the error is stored. If stop() has already cleared it, the
            // failure reaches the caller only through stop()'s exception, and onFailure is
            // skipped.
            val wasRunning = running
            engineError = error
            if (wasRunning) onFailure(error)
        } finally {
            // capturing is false after a pause, so stop() is not called again on an AudioRecord
            // that is already stopped.
            runCatching { if (capturing) record.stop() }
            record.release()
        }
    }

    /**
     * write() takes the first count samples of the array. finish() makes the file readable and
     * closes it.
     */
    private interface AudioSink {
        val file: File
        fun write(samples: ShortArray, count: Int)
        fun finish()
    }

    /**
     * Writes a header with a data size of 0 at creation, then appends raw little-endian PCM. On
     * finish it seeks back and rewrites the header with the real data length.
     */
    private class WavSink(override val file: File) : AudioSink {
        private val output = RandomAccessFile(file, "rw").apply {
            // Truncates any existing file, so old bytes can't trail the new data.
            setLength(0)
            writeWavHeader(this, 0)
        }
        private var dataBytes = 0L
        private var finished = false

        override fun write(samples: ShortArray, count: Int) {
            output.write(samples.toLittleEndianBytes(count))
            // Two bytes per mono 16-bit sample.
            dataBytes += count * 2L
        }

        override fun finish() {
            if (finished) return
            finished = true
            // use closes the file even if the header rewrite throws.
            output.use {
                it.seek(0)
                writeWavHeader(it, dataBytes)
            }
        }
    }

    /**
     * Feeds PCM to a MediaCodec AAC encoder and writes the encoded output through MediaMuxer into
     * an MPEG-4 file. The muxer starts only once the codec has produced its output format, because
     * addTrack needs that format.
     */
    private class M4aSink(override val file: File) : AudioSink {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        private val muxer: MediaMuxer
        private val bufferInfo = MediaCodec.BufferInfo()
        /**
         * Stays -1 until startMuxer() adds the track. finish() stops the muxer only once a track
         * exists.
         */
        private var track = -1
        /**
         * Counts the samples handed to the encoder so far; presentation timestamps are derived
         * from it.
         */
        private var samplesQueued = 0L
        private var finished = false

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, WAV_SAMPLE_RATE, WAV_CHANNELS).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, M4A_BIT_RATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            // If configure, start or muxer creation fails, the codec is released before the error
            // propagates.
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (error: Throwable) {
                codec.release()
                throw error
            }
        }

        override fun write(samples: ShortArray, count: Int) {
            val bytes = samples.toLittleEndianBytes(count)
            var offset = 0
            while (offset < bytes.size) {
                // Waits up to 10 ms for an input buffer. When none is free, encoded output is
                // drained to make room and the loop tries again.
                val index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (index < 0) {
                    drain(false)
                    continue
                }
                val input = codec.getInputBuffer(index)!!
                input.clear()
                // A chunk larger than the input buffer is split across several buffers, each
                // stamped with the time of its first sample.
                val length = minOf(input.remaining(), bytes.size - offset)
                input.put(bytes, offset, length)
                // The timestamp comes from the samples queued before this piece: once 44100
                // samples are queued, the next buffer is stamped 1 000 000 µs.
                codec.queueInputBuffer(index, 0, length, presentationTimeUs(), 0)
                // Bytes are divided by 2 to count samples.
                samplesQueued += length / 2
                offset += length
                drain(false)
            }
        }

        /**
         * Signals end of stream with an empty buffer flagged END_OF_STREAM, then drains until that
         * flag comes out, all within 8 s. The codec and muxer are released even if this times out
         * or throws.
         */
        override fun finish() {
            if (finished) return
            finished = true
            try {
                val deadline = SystemClock.elapsedRealtime() + M4A_DRAIN_TIMEOUT_MS
                var index = -1
                while (index < 0 && SystemClock.elapsedRealtime() < deadline) {
                    index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (index < 0) drain(false)
                }
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                }
                // Each drain(true) call waits up to 10 ms per dequeue, so this loop repeats until
                // the end-of-stream output appears or the deadline passes.
                while (!drain(true) && SystemClock.elapsedRealtime() < deadline) Unit
            } finally {
                runCatching { codec.stop() }
                codec.release()
                // MediaMuxer.stop() is called only when a track was added, because the muxer is
                // started only together with its track.
                runCatching { if (track >= 0) muxer.stop() }
                muxer.release()
            }
        }

        /**
         * Writes every encoded buffer that is ready to the muxer; true once end of stream came out.
         */
        private fun drain(waitForOutput: Boolean): Boolean {
            // INFO_OUTPUT_FORMAT_CHANGED arrives before the first data and starts the muxer. Any
            // other negative code, such as try-again-later, ends this pass with false.
            while (true) {
                val index = codec.dequeueOutputBuffer(bufferInfo, if (waitForOutput) CODEC_TIMEOUT_US else 0)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer()
                    index < 0 -> return false
                    else -> {
                        val output = codec.getOutputBuffer(index)!!
                        // Codec-config buffers hold codec setup data that the muxer already takes
                        // from the output format, so they are not written as samples.
                        val isConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (!isConfig && bufferInfo.size > 0) {
                            // Fallback for a codec that produces data without first reporting a
                            // format change.
                            if (track < 0) startMuxer()
                            // Limits the buffer to the valid range the codec reported for this
                            // output.
                            output.position(bufferInfo.offset)
                            output.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(track, output, bufferInfo)
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                    }
                }
            }
        }

        /**
         * Adds the single audio track and starts the muxer only on the first call, because
         * MediaMuxer accepts no new tracks after start().
         */
        private fun startMuxer() {
            if (track >= 0) return
            track = muxer.addTrack(codec.outputFormat)
            muxer.start()
        }

        /**
         * Microseconds = samples × 1 000 000 / 44 100: 22050 samples gives 500 000 µs.
         */
        private fun presentationTimeUs(): Long = samplesQueued * 1_000_000L / WAV_SAMPLE_RATE
    }
}

/**
 * Multipliers that recordLoop applies to every sample; values above 1 amplify and clip loud input.
 */
internal val AUDIO_RECORDER_GAIN_STEPS = listOf(1.0f, 1.5f, 2.0f, 3.0f, 4.0f)

/**
 * Builds the name from the current local time to the second, formatted with Locale.US so the
 * digits stay ASCII.
 */
internal fun newRecordingFileName(extension: String): String =
    "recording_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.$extension"

/**
 * A WAV file can't be valid below its 44-byte header. For M4A, 512 bytes is the floor below which
 * stop() deletes the file.
 */
internal fun minimumRecordingFileSize(format: RecordingFormat): Long =
    if (format == RecordingFormat.Wav) WAV_HEADER_SIZE.toLong() else M4A_MIN_FILE_BYTES

/**
 * Writes the 44-byte PCM WAV header: RIFF size is 36 + data bytes, format code 1 is PCM, the byte
 * rate is 44100 × 1 × 16 / 8 = 88200, and block align is 2.
 */
internal fun writeWavHeader(file: RandomAccessFile, audioDataBytes: Long) {
    file.writeAscii("RIFF")
    file.writeIntLittleEndian((36L + audioDataBytes).toInt())
    file.writeAscii("WAVE")
    file.writeAscii("fmt ")
    file.writeIntLittleEndian(16)
    file.writeShortLittleEndian(1)
    file.writeShortLittleEndian(WAV_CHANNELS)
    file.writeIntLittleEndian(WAV_SAMPLE_RATE)
    file.writeIntLittleEndian(WAV_SAMPLE_RATE * WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8)
    file.writeShortLittleEndian(WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8)
    file.writeShortLittleEndian(WAV_BITS_PER_SAMPLE)
    file.writeAscii("data")
    file.writeIntLittleEndian(audioDataBytes.toInt())
}

private const val WAV_CHANNELS = 1

private const val WAV_SAMPLE_RATE = 44_100

private const val WAV_BITS_PER_SAMPLE = 16

internal const val WAV_HEADER_SIZE = 44

private const val M4A_BIT_RATE = 64_000

private const val M4A_MIN_FILE_BYTES = 512L

private const val M4A_DRAIN_TIMEOUT_MS = 8_000L

private const val AUDIO_LEVEL_INTERVAL_MS = 80L

private const val RECORDING_STOP_TIMEOUT_MS = 15_000L

private const val RECORDING_INTERRUPT_GRACE_MS = 1_000L

/**
 * 20 MiB, checked by recordLoop while recording runs.
 */
private const val MIN_RECORDING_FREE_SPACE_BYTES = 20L * 1024L * 1024L

private const val RECORDING_DISK_CHECK_INTERVAL = 200

/**
 * Timeout for each MediaCodec dequeue: 10 ms.
 */
private const val CODEC_TIMEOUT_US = 10_000L

/**
 * Low byte first: the sample -2 (0xFFFE) becomes the bytes 0xFE, 0xFF.
 */
private fun ShortArray.toLittleEndianBytes(count: Int): ByteArray {
    val bytes = ByteArray(count * 2)
    for (i in 0 until count) {
        bytes[2 * i] = (this[i].toInt() and 0xff).toByte()
        bytes[2 * i + 1] = (this[i].toInt() shr 8 and 0xff).toByte()
    }
    return bytes
}

private fun RandomAccessFile.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
}

/**
 * Least significant byte first: 44100 (0xAC44) becomes 0x44, 0xAC, 0x00, 0x00.
 */
private fun RandomAccessFile.writeIntLittleEndian(value: Int) {
    write(value and 0xff)
    write(value shr 8 and 0xff)
    write(value shr 16 and 0xff)
    write(value shr 24 and 0xff)
}

/**
 * Writes only the low 16 bits, low byte first.
 */
private fun RandomAccessFile.writeShortLittleEndian(value: Int) {
    write(value and 0xff)
    write(value shr 8 and 0xff)
}
