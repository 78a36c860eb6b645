/*
 * Keeps a copy of each recording in a shared Downloads folder outside the app's private storage
 * and copies those copies back into the recordings directory when asked. On Q and later every
 * operation goes through MediaStore Downloads rows filtered by relative path; older versions use
 * plain files in the public Downloads directory. Archiving and restoring both treat a file with
 * the same name and byte size as already present, so repeated calls skip it. Deleting removes the
 * archived copy by name so a later restore does not bring it back.
 */
package info.telmelio.app.files

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import info.telmelio.app.media.isSupportedAudioRecording
import info.telmelio.app.media.mimeTypeForAudioFile
import java.io.File
import java.io.FileOutputStream

/**
 * Written as RELATIVE_PATH on insert and compared by exact equality in every query, so both uses
 * must share this one constant, trailing slash included.
 */
private const val ARCHIVE_RELATIVE_PATH = "Download/TelmeLio/"
/**
 * Folder under the public Downloads directory used before Q; it names the same folder as the
 * relative path above.
 */
private const val ARCHIVE_DIRECTORY_NAME = "TelmeLio"
/**
 * Buffer for every copyTo in this file: 64 × 1024 = 65536 bytes.
 */
internal const val COPY_BUFFER_SIZE = 64 * 1024

fun archiveRecordingPermanently(
    context: Context,
    source: File,
): DurableArchiveResult {
    // A missing source, a directory or a zero-length file fails with IllegalStateException before
    // anything is written, so an empty archive copy is never made.
    if (!source.isFile || source.length() <= 0) {
        error("Файл записи не найден")
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        archiveWithMediaStore(context, source)
    } else {
        archiveLegacyExternalStorage(source)
    }
}

/**
 * Returns only files newly copied into recordingsDir; entries already present with equal size are
 * skipped, so the list may be empty.
 */
fun restoreArchivedRecordings(context: Context): List<File> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        restoreFromMediaStore(context)
    } else {
        restoreFromLegacyExternalStorage(context)
    }

/** Removes the durable copy of a recording the user deleted, so that no start restores it. */
fun deleteArchivedRecording(context: Context, fileName: String) {
    // On Q and later every row with this name in the archive path is deleted; before Q only the
    // one file, and a missing file is ignored because the delete result is not checked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        deleteFromMediaStore(context, fileName)
    } else {
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            ARCHIVE_DIRECTORY_NAME,
        ).resolve(fileName).delete()
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun deleteFromMediaStore(context: Context, fileName: String) {
    // A null cursor deletes nothing.
    val cursor = queryArchivedEntries(context, fileName, arrayOf(MediaStore.Downloads._ID)) ?: return
    val uris = cursor.use {
        val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        // Collects every matching id before the cursor closes, so the deletes run after it is
        // released.
        generateSequence { if (it.moveToNext()) it.getLong(idColumn) else null }.map { id ->
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toString())
        }.toList()
    }
    uris.forEach { uri -> context.contentResolver.delete(uri, null, null) }
}

/** The Downloads rows that hold the durable copy of the named file. */
@RequiresApi(Build.VERSION_CODES.Q)
private fun queryArchivedEntries(context: Context, fileName: String, projection: Array<String>): Cursor? {
    // Both name and relative path must match, so a same-named file elsewhere in Downloads is not
    // touched.
    val selection =
        "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?"
    val args = arrayOf(fileName, ARCHIVE_RELATIVE_PATH)
    return context.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, null)
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun archiveWithMediaStore(
    context: Context,
    source: File,
): DurableArchiveResult {
    val resolver = context.contentResolver
    // A row with the same name and size counts as the same recording; a same-named row of another
    // size does not match, and a new row is inserted.
    val existing = findArchivedUri(context, source.name, source.length())
    if (existing != null) return DurableArchiveResult.AlreadyArchived

    // The entry stays pending until the copy has been written completely.
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, source.name)
        put(MediaStore.Downloads.MIME_TYPE, source.mimeTypeForAudioFile())
        put(MediaStore.Downloads.RELATIVE_PATH, ARCHIVE_RELATIVE_PATH)
        // The pending flag is reset to 0 only after the copy finishes.
        put(MediaStore.Downloads.IS_PENDING, 1)
    }

    // A null insert result fails with IllegalStateException; no row exists then, so no cleanup is
    // needed.
    val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) {
        "Не удалось создать постоянную копию записи"
    }

    // Any failure from here deletes the just-inserted row and rethrows, so no half-written pending
    // entry is left.
    try {
        checkNotNull(resolver.openOutputStream(uri)) {
            "Не удалось открыть постоянное хранилище"
        }.use { output ->
            source.inputStream().use { input -> input.copyTo(output, COPY_BUFFER_SIZE) }
        }

        val published = ContentValues().apply {
            put(MediaStore.Downloads.IS_PENDING, 0)
        }
        // Runs only after use has closed the output stream, so the published entry holds the full
        // copy.
        resolver.update(uri, published, null, null)
        return DurableArchiveResult.Created
    } catch (error: Throwable) {
        // Throwable is caught so errors also remove the row; the original exception is rethrown
        // unchanged.
        resolver.delete(uri, null, null)
        throw error
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun findArchivedUri(context: Context, fileName: String, sizeBytes: Long): Uri? {
    val projection = arrayOf(
        MediaStore.Downloads._ID,
        MediaStore.Downloads.SIZE,
        MediaStore.Downloads.RELATIVE_PATH,
    )
    val cursor = queryArchivedEntries(context, fileName, projection) ?: return null

    cursor.use {
        val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
        // Only the first matching row is checked; a 48000-byte source matches a row whose SIZE is
        // 48000, any other size gives null.
        if (it.moveToFirst() && it.getLong(sizeColumn) == sizeBytes) {
            return Uri.withAppendedPath(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                it.getLong(idColumn).toString(),
            )
        }
    }
    return null
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun restoreFromMediaStore(context: Context): List<File> {
    val resolver = context.contentResolver
    val projection = arrayOf(
        MediaStore.Downloads._ID,
        MediaStore.Downloads.DISPLAY_NAME,
        MediaStore.Downloads.SIZE,
        MediaStore.Downloads.DATE_MODIFIED,
        MediaStore.Downloads.RELATIVE_PATH,
    )
    // Selects every entry in the archive folder; names are filtered per row below.
    val selection = "${MediaStore.Downloads.RELATIVE_PATH} = ?"
    val args = arrayOf(ARCHIVE_RELATIVE_PATH)
    // Rows are visited oldest first by DATE_MODIFIED.
    val sort = "${MediaStore.Downloads.DATE_MODIFIED} ASC"
    val cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, sort)
        ?: return emptyList()
    val restored = mutableListOf<File>()

    cursor.use {
        val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        val nameColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
        val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
        val modifiedColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)

        while (it.moveToNext()) {
            // Rows with a null name, or a name the sanitizer rejects, are skipped.
            val originalName = sanitizeProviderAudioFileName(it.getString(nameColumn) ?: continue)
                ?: continue
            if (!File(originalName).isSupportedAudioRecording()) continue
            val size = it.getLong(sizeColumn)
            val existing = File(context.recordingsDir(), originalName)
            // A local file with the same name and size means the recording is already present.
            if (existing.isFile && existing.length() == size) continue

            val target = uniqueRecordingFile(context.recordingsDir(), originalName, File(""))
            val uri = Uri.withAppendedPath(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                it.getLong(idColumn).toString(),
            )
            // A failed entry is discarded and the remaining ones are still restored.
            runCatching {
                // A null stream ends this entry without an exception, so onFailure does not run
                // and the entry is not added.
                val input = resolver.openInputStream(uri) ?: return@runCatching
                input.use { stream ->
                    FileOutputStream(target).use { output -> stream.copyTo(output, COPY_BUFFER_SIZE) }
                }
                // A zero-length copy throws, which runs onFailure and deletes the target.
                if (target.length() <= 0) error("Архивная запись пуста")
                // DATE_MODIFIED is in seconds and setLastModified takes milliseconds, so 1000
                // becomes 1000000.
                target.setLastModified(it.getLong(modifiedColumn) * 1000L)
                restored += target
            }.onFailure { target.delete() }
        }
    }
    return restored
}

private fun archiveLegacyExternalStorage(source: File): DurableArchiveResult {
    val directory = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        ARCHIVE_DIRECTORY_NAME,
    )
    directory.mkdirs()
    val target = File(directory, source.name)
    // Same name and size counts as archived; any other size is overwritten.
    if (target.isFile && target.length() == source.length()) return DurableArchiveResult.AlreadyArchived
    source.copyTo(target, overwrite = true, bufferSize = COPY_BUFFER_SIZE)
    return DurableArchiveResult.Created
}

private fun restoreFromLegacyExternalStorage(context: Context): List<File> {
    val directory = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        ARCHIVE_DIRECTORY_NAME,
    )
    // listFiles gives null when the folder is missing or unreadable, which becomes an empty
    // result.
    val archived = directory.listFiles { file -> file.isFile && file.isSupportedAudioRecording() } ?: emptyArray()
    return archived.mapNotNull { source ->
        val existing = File(context.recordingsDir(), source.name)
        if (existing.isFile && existing.length() == source.length()) return@mapNotNull null
        val target = uniqueRecordingFile(context.recordingsDir(), source.name, File(""))
        // Any failure deletes the target and yields null, leaving that entry out of the returned
        // list.
        runCatching {
            source.copyTo(target, overwrite = false, bufferSize = COPY_BUFFER_SIZE)
            // Keeps the archive file's modification time on the restored copy.
            target.setLastModified(source.lastModified())
            target
        }.onFailure { target.delete() }.getOrNull()
    }
}
