/*
 * Maps between audio file extensions and MIME types, and reads a recording's length in
 * milliseconds. Extension checks lowercase with Locale.US. Duration is read from the header for
 * WAV files, while every other format goes to MediaMetadataRetriever.
 */
package info.telmelio.app.media

import android.media.MediaMetadataRetriever
import info.telmelio.app.recording.WAV_HEADER_SIZE
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/**
 * Extension (no dot) to MIME type of every audio format the app lists, imports and archives.
 */
private val audioMimeTypes = mapOf(
    "m4a" to "audio/mp4",
    "wav" to "audio/wav",
    "mp3" to "audio/mpeg",
    "aac" to "audio/aac",
    "ogg" to "audio/ogg",
    "opus" to "audio/opus",
    "flac" to "audio/flac",
    "3gp" to "audio/3gpp",
    "amr" to "audio/amr",
    "webm" to "audio/webm",
)

/**
 * Other MIME names that providers report for the same formats.
 */
private val audioMimeAliases = mapOf(
    "audio/x-m4a" to "m4a",
    "audio/m4a" to "m4a",
    "audio/x-wav" to "wav",
    "audio/wave" to "wav",
    "audio/vnd.wave" to "wav",
    "audio/mp3" to "mp3",
    "audio/x-flac" to "flac",
)

val supportedAudioExtensions: Set<String> = audioMimeTypes.keys

fun File.isSupportedAudioRecording(): Boolean =
    extension.lowercase(Locale.US) in supportedAudioExtensions

/**
 * Drops any parameters after ';', trims and lowercases, then tries the aliases before a reverse
 * lookup in the main table. For example, "audio/x-wav; rate=8000" gives "wav" and "audio/mp4"
 * gives "m4a", while null or an unlisted type gives null.
 */
fun audioExtensionForMimeType(mimeType: String?): String? {
    val normalized = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.US) ?: return null
    return audioMimeAliases[normalized]
        ?: audioMimeTypes.entries.firstOrNull { it.value == normalized }?.key
}

/**
 * Extensions not in the table fall back to the generic binary type.
 */
fun File.mimeTypeForAudioFile(): String =
    audioMimeTypes[extension.lowercase(Locale.US)] ?: "application/octet-stream"

/**
 * A WAV file's duration comes from its own header (byte rate and data size); other formats ask
 * MediaMetadataRetriever. Unreadable files give 0.
 */
fun File.readDurationMs(): Long = runCatching {
    if (extension.equals("wav", ignoreCase = true)) readWavDurationMs() else readMetadataDurationMs()
}.getOrNull() ?: 0L

private fun File.readWavDurationMs(): Long? = RandomAccessFile(this, "r").use { file ->
    if (file.length() < WAV_HEADER_SIZE) return null
    val header = ByteArray(WAV_HEADER_SIZE).also(file::readFully)
    // Reads four header bytes at the offset as an unsigned little-endian number into a Long.
    fun intAt(offset: Int) = (0 until 4).fold(0L) { value, i -> value or ((header[offset + i].toLong() and 0xff) shl (8 * i)) }
    val byteRate = intAt(28)
    if (byteRate <= 0) return null
    // The size written in the header is capped by the bytes actually present after it, so a file
    // cut short reports only the audio it holds. For example, a byte rate of 32000 with 64000 data
    // bytes gives 64000 * 1000 / 32000 = 2000 ms.
    val dataBytes = minOf(intAt(40), file.length() - WAV_HEADER_SIZE)
    dataBytes * 1000L / byteRate
}

private fun File.readMetadataDurationMs(): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(absolutePath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } finally {
        // Released in finally, whether setDataSource or the extraction throws.
        retriever.release()
    }
}
