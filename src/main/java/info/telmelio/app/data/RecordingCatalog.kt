/*
 * Keeps a SQLite index of audio recordings in step with the files in the voice and planner
 * recording directories, along with text transcripts stored beside each audio file. Reads go
 * through loadRecordings, which first runs syncFromDisk. That sync drops rows for deleted files
 * and refreshes size, time and duration for files on disk before the join with transcripts is
 * read. upsertFile is the shared path for every write that touches a file: it inserts or updates
 * the row by absolute path, then copies any sidecar transcript into the transcripts table. Name,
 * type and tags are set only on insert, so later syncs keep user edits.
 */
package info.telmelio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import info.telmelio.app.files.agentResultFileFor
import info.telmelio.app.files.fileNameWithoutAudioExtension
import info.telmelio.app.files.plannerRecordingsDir
import info.telmelio.app.files.readAgentResult
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.files.transcriptFileFor
import info.telmelio.app.media.isSupportedAudioRecording
import info.telmelio.app.media.readDurationMs
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType
import info.telmelio.app.tags.deserializeTags
import info.telmelio.app.tags.serializeTags
import java.io.File

/**
 * Keeps no in-memory copy of rows; each method reads or writes the database directly through the
 * helper below.
 */
class RecordingCatalog(
    private val context: Context
) {
    private val databaseHelper = RecordingCatalogDatabase(context)

    // Removes rows whose files are gone and refreshes rows for files found on disk.
    fun syncFromDisk() {
        // Each file is paired with the type implied by the directory it was found in, and that
        // type is used only when a new row is created.
        val discoveredFiles = collectAudioFiles()
        val discoveredPaths = discoveredFiles.map { it.first.absolutePath }.toSet()

        val database = databaseHelper.writableDatabase
        // One transaction covers the deletes and the upserts, so an exception partway, such as a
        // failed insert, rolls back the whole sync.
        database.beginTransaction()
        try {
            // Paths are compared as absolute path strings, so a file renamed or moved on disk
            // counts as one deleted row plus one new row with default name, type and tags.
            val existingPaths = queryAllPaths(database)
            existingPaths
                .filterNot(discoveredPaths::contains)
                .forEach { deleteByPath(database, it) }

            discoveredFiles.forEach { (file, fallbackType) ->
                upsertFile(database, file, fallbackType)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun loadRecordings(): List<Recording> {
        // Syncing first makes the list match the current directory contents, at the cost of
        // calling readDurationMs for every file on each load.
        syncFromDisk()

        val database = databaseHelper.readableDatabase
        return buildList {
            // LEFT JOIN keeps recordings with no transcript row; their text column is NULL and
            // becomes a null transcript. The most recently modified files come first.
            database.rawQuery(
                """
                SELECT r.id, r.path, r.display_name, r.recording_type, r.tags,
                       r.last_modified, r.size_bytes, r.duration_ms, t.text
                FROM recordings r
                LEFT JOIN transcripts t ON t.recording_id = r.id
                ORDER BY r.last_modified DESC
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(1)
                    // The agent result is not stored in the database; readAgentResult is called
                    // with the audio path for each row on every load.
                    add(
                        Recording(
                            id = cursor.getLong(0),
                            path = path,
                            displayName = cursor.getString(2),
                            type = RecordingType.fromStorage(cursor.getString(3)),
                            tags = deserializeTags(cursor.getString(4)),
                            lastModified = cursor.getLong(5),
                            sizeBytes = cursor.getLong(6),
                            durationMs = cursor.getLong(7),
                            transcript = if (cursor.isNull(8)) null else cursor.getString(8),
                            aiResult = readAgentResult(File(path))
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the row id whether the row was inserted or already existed; the type is applied only
     * when the path has no row yet.
     */
    fun upsertRecording(file: File, type: RecordingType): Long {
        return upsertFile(databaseHelper.writableDatabase, file, type)
    }

    /**
     * Changes only the database; the audio file keeps its name on disk, and because syncs match by
     * path they leave this name in place.
     */
    fun renameRecording(recording: Recording, displayName: String) {
        val values = ContentValues().apply {
            put("display_name", displayName)
        }
        databaseHelper.writableDatabase.update(
            "recordings",
            values,
            "id = ?",
            arrayOf(recording.id.toString())
        )
    }

    /**
     * The enum constant name is stored as text, which loadRecordings turns back through
     * RecordingType.fromStorage, and tags are kept as one serialized string.
     */
    fun updateOrganization(recording: Recording, type: RecordingType, tags: List<String>) {
        val values = ContentValues().apply {
            put("recording_type", type.name)
            put("tags", serializeTags(tags))
        }
        databaseHelper.writableDatabase.update(
            "recordings",
            values,
            "id = ?",
            arrayOf(recording.id.toString())
        )
    }

    fun saveTranscript(recording: Recording, text: String) {
        saveTranscript(File(recording.path), text)
    }

    /**
     * Upserting first yields a row id even for a file not yet synced. That upsert may copy the old
     * sidecar text, which the new file and replaceTranscript then overwrite, so later syncs read
     * back the same text.
     */
    fun saveTranscript(audioFile: File, text: String) {
        val database = databaseHelper.writableDatabase
        // No Recording is at hand here, so the type comes from the parent directory name.
        val recordingId = upsertFile(database, audioFile, fallbackTypeFor(audioFile))
        transcriptFileFor(audioFile).writeText(text)
        replaceTranscript(database, recordingId, text)
    }

    /**
     * Writes only the sidecar file; loadRecordings picks it up on its next read.
     */
    fun saveAgentResult(recording: Recording, text: String) {
        agentResultFileFor(File(recording.path)).writeText(text)
    }

    /**
     * The audio file is not deleted here; if it is still in a recordings directory, the next sync
     * inserts it again with default name, type and tags and no transcript.
     */
    fun deleteRecording(recording: Recording) {
        val database = databaseHelper.writableDatabase
        val audioFile = File(recording.path)
        transcriptFileFor(audioFile).delete()
        agentResultFileFor(audioFile).delete()

        database.beginTransaction()
        try {
            // Transcripts are removed explicitly before their recording, and the transaction keeps
            // both deletes together.
            database.delete("transcripts", "recording_id = ?", arrayOf(recording.id.toString()))
            database.delete("recordings", "id = ?", arrayOf(recording.id.toString()))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun collectAudioFiles(): List<Pair<File, RecordingType>> {
        val sources = listOf(
            context.recordingsDir() to RecordingType.Voice,
            context.plannerRecordingsDir() to RecordingType.Planner
        )
        return buildList {
            // listFiles returns null when a directory is missing or unreadable; orEmpty turns that
            // into no files.
            sources.forEach { (directory, fallbackType) ->
                directory.listFiles { file ->
                    file.isFile && file.isSupportedAudioRecording()
                }.orEmpty().forEach { file ->
                    add(file to fallbackType)
                }
            }
        }
    }

    private fun upsertFile(
        database: SQLiteDatabase,
        file: File,
        fallbackType: RecordingType
    ): Long {
        // The absolute path is the table's UNIQUE key, so this lookup decides between insert and
        // update.
        val existingId = findRecordingId(database, file.absolutePath)
        val values = ContentValues().apply {
            put("path", file.absolutePath)
            put("last_modified", file.lastModified())
            put("size_bytes", file.length())
            put("duration_ms", file.readDurationMs())
            // These columns are written only on insert so that edits from renameRecording and
            // updateOrganization survive later syncs; created_at takes the file's modification
            // time.
            if (existingId == null) {
                put("display_name", fileNameWithoutAudioExtension(file.name))
                put("recording_type", fallbackType.name)
                put("tags", "")
                put("created_at", file.lastModified())
            }
        }

        val recordingId = if (existingId == null) {
            // insertOrThrow throws on a constraint failure instead of returning -1, which aborts
            // any enclosing sync transaction.
            database.insertOrThrow("recordings", null, values)
        } else {
            database.update("recordings", values, "id = ?", arrayOf(existingId.toString()))
            existingId
        }
        // Runs on every upsert, so an edited sidecar file overwrites the stored transcript at the
        // next sync.
        syncSidecarTranscript(database, recordingId, file)
        return recordingId
    }

    private fun syncSidecarTranscript(
        database: SQLiteDatabase,
        recordingId: Long,
        audioFile: File
    ) {
        val transcriptFile = transcriptFileFor(audioFile)
        // A missing sidecar leaves any existing transcript row untouched instead of clearing it.
        if (!transcriptFile.exists()) {
            return
        }
        replaceTranscript(database, recordingId, transcriptFile.readText())
    }

    private fun replaceTranscript(
        database: SQLiteDatabase,
        recordingId: Long,
        transcript: String
    ) {
        val values = ContentValues().apply {
            put("recording_id", recordingId)
            put("text", transcript)
            put("updated_at", System.currentTimeMillis())
        }
        // Because recording_id is the primary key, REPLACE removes the recording's existing
        // transcript row and inserts the new one, so each recording keeps at most one.
        database.replace("transcripts", null, values)
    }

    private fun findRecordingId(database: SQLiteDatabase, path: String): Long? {
        return database.query(
            "recordings",
            arrayOf("id"),
            "path = ?",
            arrayOf(path),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    private fun queryAllPaths(database: SQLiteDatabase): List<String> {
        return database.query(
            "recordings",
            arrayOf("path"),
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(0))
                }
            }
        }
    }

    private fun deleteByPath(database: SQLiteDatabase, path: String) {
        // A path with no row is skipped without error.
        val recordingId = findRecordingId(database, path) ?: return
        database.delete("transcripts", "recording_id = ?", arrayOf(recordingId.toString()))
        database.delete("recordings", "id = ?", arrayOf(recordingId.toString()))
    }

    private fun fallbackTypeFor(file: File): RecordingType {
        // Only the last directory segment counts: a file in …/planner_recordings/ gives Planner,
        // while a file in any other directory, or one with no parent, gives Voice.
        return when (file.parentFile?.name) {
            "planner_recordings" -> RecordingType.Planner
            else -> RecordingType.Voice
        }
    }
}
