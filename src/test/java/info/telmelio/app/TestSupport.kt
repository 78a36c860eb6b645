/*
 * Shared helpers for the Robolectric tests: the application context, a WAV writer sized from a
 * duration, a reset of the recording store, and a text wait that prints the screen when it fails.
 */
package info.telmelio.app

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.recording.RecordingSessionStore
import info.telmelio.app.recording.RecordingSnapshot
import info.telmelio.app.recording.writeWavHeader
import java.io.File
import java.io.RandomAccessFile

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A mono 16-bit 44.1 kHz WAV file of the given length in the app's recordings folder. */
fun placeWav(name: String, durationMs: Long, directory: File = app.recordingsDir()): File {
    val file = File(directory, name)
    // 44,100 samples a second at 2 bytes each: 1,000 ms gives 88,200 bytes, and 2,000 ms gives
    // 176,400.
    val dataBytes = 44_100L * 2 * durationMs / 1000
    RandomAccessFile(file, "rw").use {
        writeWavHeader(it, dataBytes)
        // Sample bytes cycle through 0 to 49, so the data is not all zeros.
        it.write(ByteArray(dataBytes.toInt()) { i -> (i % 50).toByte() })
    }
    return file
}

/** Forgets what an earlier test left in the process-wide recording store. */
fun resetRecordingStore() = RecordingSessionStore.publish(RecordingSnapshot())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = try {
    // Polls until some node has the text, whole or as a substring; on a timeout or any other error
    // it prints the semantics tree and then rethrows.
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    System.err.println("Screen while waiting for \"$text\":\n" + onAllNodes(isRoot()).printToString())
    throw e
}

