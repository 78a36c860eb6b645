/*
 * Defines the SQLite schema for the recording catalog, with one row per audio file keyed by a
 * unique path and at most one transcript per recording linked by a foreign key. Foreign keys are
 * switched on for each connection in onConfigure so the cascade delete takes effect.
 */
package info.telmelio.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The version passed here is 1, and raising it triggers onUpgrade on devices with an older
 * database.
 */
internal class RecordingCatalogDatabase(context: Context) :
    SQLiteOpenHelper(context, "recording_catalog.db", null, 1) {

    /**
     * SQLite leaves foreign keys off by default, and this hook runs on each open before onCreate
     * or onUpgrade.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE recordings (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                path TEXT NOT NULL UNIQUE,
                display_name TEXT NOT NULL,
                recording_type TEXT NOT NULL,
                tags TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                last_modified INTEGER NOT NULL,
                size_bytes INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Making recording_id the primary key limits each recording to one transcript, which
        // replaceTranscript relies on; deleting a recording cascades to its transcript.
        db.execSQL(
            """
            CREATE TABLE transcripts (
                recording_id INTEGER PRIMARY KEY,
                text TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                FOREIGN KEY(recording_id) REFERENCES recordings(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX index_recordings_type ON recordings(recording_type)")
        db.execSQL("CREATE INDEX index_recordings_modified ON recordings(last_modified)")
    }

    /**
     * Any version change drops all catalog data, transcripts first because they reference
     * recordings. The next sync rebuilds rows and sidecar transcripts from files, but custom
     * names, types and tags are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS transcripts")
        db.execSQL("DROP TABLE IF EXISTS recordings")
        onCreate(db)
    }
}
