/*
 * Copies audio that a content provider exposes into the recordings directory. It reads the display
 * name, picks an extension from that name or else from the MIME type, builds a unique target name,
 * and then streams the bytes. Any failure deletes the partial target and rethrows.
 */
package info.telmelio.app.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import info.telmelio.app.media.audioExtensionForMimeType
import info.telmelio.app.media.supportedAudioExtensions
import java.io.File
import java.io.IOException
import java.util.Locale

@Throws(IOException::class)
fun copyAudioUriToRecordings(context: Context, uri: Uri): File {
    val displayName = displayNameForUri(context, uri)
    // An unsupported format throws IllegalStateException through error(), before any file is
    // touched.
    val extension = audioExtensionForImport(context, uri, displayName)
        ?: error("Неподдерживаемый аудиоформат")
    // The timestamped name is used when the provider gives no name or when the name sanitizes to
    // nothing.
    val preferredName = buildRecordingFileName(displayName ?: newImportedAudioFileName(extension), extension)
        ?: newImportedAudioFileName(extension)
    // With File("") as the source, an existing file in the directory always gets a numbered name.
    val target = uniqueRecordingFile(context.recordingsDir(), preferredName, File(""))
    try {
        val input = context.contentResolver.openInputStream(uri) ?: error("Не удалось открыть выбранный файл")
        input.use {
            target.outputStream().use { output -> input.copyTo(output, bufferSize = COPY_BUFFER_SIZE) }
        }
        // An empty copy is rejected here, and the catch block then removes the zero-length file.
        check(target.length() > 0L) { "Выбранный файл пустой" }
        target.setLastModified(System.currentTimeMillis())
        return target
    } catch (e: Throwable) {
        // Remove the partially copied file on any failure.
        target.delete()
        throw e
    }
}

private fun displayNameForUri(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // The result is null when the column is absent, the cursor is empty, or the query returns
        // no cursor.
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    }

/**
 * The extension from the display name wins only when it is supported; otherwise the MIME type
 * decides, which may also give null.
 */
private fun audioExtensionForImport(
    context: Context,
    uri: Uri,
    displayName: String?,
): String? =
    displayName
        ?.substringAfterLast('.', "")
        ?.lowercase(Locale.US)
        ?.takeIf { it in supportedAudioExtensions }
        ?: audioExtensionForMimeType(context.contentResolver.getType(uri))
