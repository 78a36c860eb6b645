package info.telmelio.app.recording

import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val AUDIO_RECORDER_GAIN_STEPS = listOf(1.0f, 1.5f, 2.0f, 3.0f, 4.0f)

/**
 * Locale.US keeps the digits ASCII. Names change only once per second, so two recordings in the
 * same second get the same name.
 */
internal fun newRecordingFileName(extension: String): String =
    "recording_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.$extension"

/**
 * A WAV file must at least hold its 44-byte header; an M4A file must reach 512 bytes.
 */
internal fun minimumRecordingFileSize(format: RecordingFormat): Long =
    if (format == RecordingFormat.Wav) WAV_HEADER_SIZE.toLong() else M4A_MIN_FILE_BYTES

internal fun writeWavHeader(file: RandomAccessFile, audioDataBytes: Long) {
    file.writeAscii("RIFF")
    // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the audio
    // data.
    file.writeIntLittleEndian((36L + audioDataBytes).toInt())
    file.writeAscii("WAVE")
    file.writeAscii("fmt ")
    // A fmt chunk length of 16 with format code 1 means uncompressed PCM.
    file.writeIntLittleEndian(16)
    file.writeShortLittleEndian(1)
    file.writeShortLittleEndian(WAV_CHANNELS)
    file.writeIntLittleEndian(WAV_SAMPLE_RATE)
    // Byte rate is 44100 × 1 × 16 / 8 = 88200, and block align is 2.
    file.writeIntLittleEndian(WAV_SAMPLE_RATE * WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8)
    file.writeShortLittleEndian(WAV_CHANNELS * WAV_BITS_PER_SAMPLE / 8)
    file.writeShortLittleEndian(WAV_BITS_PER_SAMPLE)
    file.writeAscii("data")
    file.writeIntLittleEndian(audioDataBytes.toInt())
}

private const val WAV_CHANNELS = 1

private const val WAV_SAMPLE_RATE = 44_100

private const val WAV_BITS_PER_SAMPLE = 16

private const val WAV_HEADER_SIZE = 44

private const val M4A_BIT_RATE = 64_000

private const val M4A_MIN_FILE_BYTES = 512L

private const val M4A_DRAIN_TIMEOUT_MS = 8_000L

private const val AUDIO_LEVEL_INTERVAL_MS = 80L

private const val RECORDING_STOP_TIMEOUT_MS = 15_000L

private const val RECORDING_INTERRUPT_GRACE_MS = 1_000L

private const val MIN_RECORDING_FREE_SPACE_BYTES = 20L * 1024L * 1024L

private const val RECORDING_DISK_CHECK_INTERVAL = 200

private fun RandomAccessFile.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
}

/**
 * Lowest byte first, as RIFF requires; RandomAccessFile.writeInt is big-endian.
 */
private fun RandomAccessFile.writeIntLittleEndian(value: Int) {
    write(value and 0xff)
    write(value shr 8 and 0xff)
    write(value shr 16 and 0xff)
    write(value shr 24 and 0xff)
}

private fun RandomAccessFile.writeShortLittleEndian(value: Int) {
    write(value and 0xff)
    write(value shr 8 and 0xff)
}
