/*
 * Turns user-given or provider names into safe recording file names. It strips one trailing
 * supported audio extension, collapses runs of characters that are invalid in file names into a
 * single underscore, and appends a lowercase extension. uniqueRecordingFile then avoids clashes in
 * the target directory by adding a number, as in " (2)" or " (3)".
 */
package info.telmelio.app.files

import info.telmelio.app.media.supportedAudioExtensions
import info.telmelio.app.model.Recording
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The alternatives are anchored at the end and matched case-insensitively, so only the last
 * extension is stripped.
 */
internal fun fileNameWithoutAudioExtension(fileName: String): String =
    fileName.replace(
        Regex("""\.(${supportedAudioExtensions.joinToString("|")})$""", RegexOption.IGNORE_CASE),
        "",
    )

internal fun normalizeDisplayName(rawName: String): String? {
    val invalidFileNameCharacters = Regex("""[\\/:*?"<>|]+""")
    val displayName = fileNameWithoutAudioExtension(rawName.trim())
    // Names made only of invalid characters or spaces yield null instead of a bare underscore:
    // "<>" becomes empty and returns null.
    if (displayName.replace(invalidFileNameCharacters, "").isBlank()) return null
    return displayName.replace(invalidFileNameCharacters, "_").trim().takeIf { it.isNotBlank() }
}

internal fun buildRecordingFileName(
    rawName: String,
    extension: String,
): String? {
    // A blank extension falls back to "wav".
    val normalizedExtension = extension.lowercase(Locale.US).ifBlank { "wav" }
    val invalidFileNameCharacters = Regex("""[\\/:*?"<>|]+""")
    val displayName = fileNameWithoutAudioExtension(rawName.trim())
    if (displayName.replace(invalidFileNameCharacters, "").isBlank()) return null
    val fileBaseName = displayName.replace(invalidFileNameCharacters, "_").trim().takeIf { it.isNotBlank() } ?: return null
    return "$fileBaseName.$normalizedExtension"
}

internal fun sanitizeProviderAudioFileName(rawName: String): String? {
    // Only the last path segment is kept, for either separator: "dir/a\b.MP3" gives "b.MP3" with
    // extension "mp3". A missing or unsupported extension returns null.
    val baseName = rawName.substringAfterLast('/').substringAfterLast('\\').trim()
    val extension = baseName.substringAfterLast('.', "").lowercase(Locale.US)
    if (extension !in supportedAudioExtensions) return null
    return buildRecordingFileName(baseName, extension)
}

internal fun suggestedAudioExportFileName(recording: Recording): String {
    val sourceFile = File(recording.path)
    val extension = sourceFile.extension.lowercase(Locale.US).ifBlank { "m4a" }
    val displayName = recording.displayName.ifBlank { sourceFile.nameWithoutExtension }
    // This never returns null. Only a blank or whitespace display name becomes "recording", while
    // "???" becomes "_".
    val baseName = displayName.replace(Regex("""[\\/:*?"<>|]+"""), "_").trim().ifBlank { "recording" }
    return "$baseName.$extension"
}

internal fun uniqueRecordingFile(
    directory: File,
    requestedName: String,
    source: File,
): File {
    val primaryTarget = File(directory, requestedName)
    // Returning the source's own path lets a file that is saved under its current name keep that
    // name instead of being numbered.
    if (primaryTarget.absolutePath == source.absolutePath || !primaryTarget.exists()) {
        return primaryTarget
    }

    val baseName = primaryTarget.nameWithoutExtension
    val extension = primaryTarget.extension.ifBlank { "wav" }
    // Numbering starts at 2, so when "a.wav" exists the loop tries "a (2).wav", then "a (3).wav",
    // until a free name is found.
    var index = 2
    var candidate = File(directory, "$baseName ($index).$extension")
    while (candidate.exists()) {
        index += 1
        candidate = File(directory, "$baseName ($index).$extension")
    }
    return candidate
}

internal fun newImportedAudioFileName(extension: String): String {
    // The timestamp has one-second resolution in the default time zone, so two imports in the same
    // second share a name and rely on uniqueRecordingFile.
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return "imported_$timestamp.$extension"
}
