/*
 * Stand-in for the device's MediaStore (authority "media"), as far as the app's durable archive
 * uses it: the Downloads collection with insert, query, update, delete and file access. Rows live
 * in an in-memory SQLite table, the files in a folder of the app's cache. Tests and the launcher
 * register it with install().
 */
package info.telmelio.app.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase
    private val folder: File get() = File(context!!.cacheDir, "media-store").also(File::mkdirs)

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0)",
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = database.insert("downloads", null, ContentValues(values).apply { put("date_modified", now()) })
        return if (id < 0) null else ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        database.query("downloads", projection, where(uri, selection), selectionArgs, null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val sized = ContentValues(values).apply {
            put("_size", fileFor(ContentUris.parseId(uri)).length())
            put("date_modified", now())
        }
        return database.update("downloads", sized, where(uri, selection), selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        fileFor(ContentUris.parseId(uri)).delete()
        return database.delete("downloads", where(uri, selection), selectionArgs)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    private fun fileFor(id: Long) = File(folder, id.toString())

    /** An item's uri narrows the selection to its own row. */
    private fun where(uri: Uri, selection: String?): String? {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        return if (id < 0) selection else listOfNotNull("_id = $id", selection).joinToString(" AND ")
    }

    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
