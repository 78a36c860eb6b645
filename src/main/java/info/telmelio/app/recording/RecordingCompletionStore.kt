/*
 * Passes the path of a finished planner recording from the service to a later reader through
 * private SharedPreferences, so it outlives the process. The single slot holds only the latest
 * path.
 */
package info.telmelio.app.recording

import android.content.Context
import java.io.File

internal object RecordingCompletionStore {
    private const val PREFERENCES = "recording_service_completion"

    private const val PENDING_PLANNER_PATH = "pending_planner_path"

    fun savePlanner(
        context: Context,
        file: File,
    ) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(PENDING_PLANNER_PATH, file.absolutePath).apply()
    }

    @Synchronized
    fun consumePlanner(context: Context): File? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val path = preferences.getString(PENDING_PLANNER_PATH, null)
        // commit() clears the slot before this returns, so a second consumer gets null. A path
        // whose file no longer exists still clears the slot and returns null.
        if (!path.isNullOrBlank()) preferences.edit().remove(PENDING_PLANNER_PATH).commit()
        return path?.let(::File)?.takeIf(File::exists)
    }
}
