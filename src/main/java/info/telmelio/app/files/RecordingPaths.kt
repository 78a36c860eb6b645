/*
 * Give the app-private recording folders, creating each on access.
 */
package info.telmelio.app.files

import android.content.Context
import java.io.File

fun Context.recordingsDir(): File =
    File(filesDir, "recordings").also(File::mkdirs)

fun Context.plannerRecordingsDir(): File =
    File(filesDir, "planner_recordings").also(File::mkdirs)
