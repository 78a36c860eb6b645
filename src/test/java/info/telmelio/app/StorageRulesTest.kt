/*
 * Checks storage rules without the UI. It covers RecordingCatalog against the recordings and
 * planner folders and their sidecar files, the one-time planner hand-over in
 * RecordingCompletionStore, session ids in RecordingSessionStore, archiving through
 * MediaStoreStandIn, and the refusal of an empty import. Each test starts from an empty recording
 * store through resetRecordingStore.
 */
package info.telmelio.app

import android.net.Uri
import info.telmelio.app.data.RecordingCatalog
import info.telmelio.app.files.DurableArchiveResult
import info.telmelio.app.files.archiveRecordingPermanently
import info.telmelio.app.files.copyAudioUriToRecordings
import info.telmelio.app.files.plannerRecordingsDir
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.host.MediaStoreStandIn
import info.telmelio.app.model.RecordingType
import info.telmelio.app.recording.RecordingCompletionStore
import info.telmelio.app.recording.RecordingPhase
import info.telmelio.app.recording.RecordingSessionStore
import info.telmelio.app.recording.RecordingSnapshot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rules of the catalog, the stores and the archive, on Robolectric's storage. */
@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    @Before fun setUp() = resetRecordingStore()

    @Test fun catalogFollowsTheFoldersAndKeepsEditsAcrossRescans() {
        val catalog = RecordingCatalog(app)
        val talk = placeWav("talk.wav", 1_000)
        placeWav("plan.wav", 1_000, app.plannerRecordingsDir())
        // Display names drop the extension, and a file in the planner folder comes back typed
        // Planner.
        val loaded = catalog.loadRecordings().associateBy { it.displayName }
        assertEquals(RecordingType.Planner, loaded.getValue("plan").type)
        catalog.renameRecording(loaded.getValue("talk"), "Renamed")
        catalog.saveTranscript(loaded.getValue("talk"), "words")
        // The lookup goes by path because the rename changed the display name; a fresh scan still
        // carries both the new name and the transcript.
        val renamed = catalog.loadRecordings().single { it.path == talk.absolutePath }
        assertEquals("Renamed" to "words", renamed.displayName to renamed.transcript)
        // A file that vanished from the folder leaves the catalog.
        talk.delete()
        assertEquals(listOf("plan"), catalog.loadRecordings().map { it.displayName })
    }

    @Test fun deletingARecordingRemovesItsSidecars() {
        val catalog = RecordingCatalog(app)
        val talk = placeWav("talk.wav", 1_000)
        // saveTranscript also takes the bare File, before any catalog entry has been loaded for
        // it.
        catalog.saveTranscript(talk, "words")
        val recording = catalog.loadRecordings().single()
        catalog.saveAgentResult(recording, "summary")
        assertEquals("summary", catalog.loadRecordings().single().aiResult)
        catalog.deleteRecording(recording)
        // Both sidecars are named after the full file name, talk.wav.txt and talk.wav.agent.txt,
        // and deleting the recording must remove both.
        assertFalse(File(talk.parentFile, "talk.wav.txt").exists() || File(talk.parentFile, "talk.wav.agent.txt").exists())
    }

    @Test fun plannerRecordingIsHandedOverOnce() {
        val plan = placeWav("plan.wav", 1_000, app.plannerRecordingsDir())
        RecordingCompletionStore.savePlanner(app, plan)
        assertEquals(plan, RecordingCompletionStore.consumePlanner(app))
        // Consuming clears the hand-over, so a second call returns null.
        assertNull(RecordingCompletionStore.consumePlanner(app))
    }

    @Test fun lateTicksCannotReviveAFinishedSession() {
        RecordingSessionStore.publish(RecordingSnapshot(sessionId = 7, phase = RecordingPhase.Recording))
        // A tick for session 6 is ignored while session 7 is recording; a tick for 7 sets
        // elapsedMs.
        assertNull(RecordingSessionStore.refreshActive(6, 5_000))
        assertEquals(5_000L, RecordingSessionStore.refreshActive(7, 5_000)?.elapsedMs)
        // Acknowledging a session that is still recording leaves its state as it was.
        RecordingSessionStore.acknowledge(7)
        assertEquals(RecordingPhase.Recording, RecordingSessionStore.state.value.phase)
        RecordingSessionStore.publish(RecordingSnapshot(sessionId = 7, phase = RecordingPhase.Completed))
        // Once session 7 is Completed, refreshActive returns null instead of moving it back to
        // Recording.
        assertNull(RecordingSessionStore.refreshActive(7, 6_000))
        // Acknowledging the completed session resets the store to a default snapshot.
        RecordingSessionStore.acknowledge(7)
        assertEquals(RecordingSnapshot(), RecordingSessionStore.state.value)
    }

    @Test fun archivingTwiceKeepsOneCopy() {
        MediaStoreStandIn.install()
        val talk = placeWav("talk.wav", 1_000)
        assertEquals(DurableArchiveResult.Created, archiveRecordingPermanently(app, talk))
        // The second call finds the earlier copy and adds no other.
        assertEquals(DurableArchiveResult.AlreadyArchived, archiveRecordingPermanently(app, talk))
    }

    @Test fun emptyImportIsRefusedAndLeavesNoFile() {
        // Registers TestAudioProvider under the test.audio authority, so the content URI below
        // resolves to a file in its folder.
        Robolectric.setupContentProvider(TestAudioProvider::class.java, "test.audio")
        File(TestAudioProvider.folder, "empty.wav").writeBytes(ByteArray(0))
        val error = runCatching { copyAudioUriToRecordings(app, Uri.parse("content://test.audio/empty.wav")) }.exceptionOrNull()
        assertEquals("\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u043f\u0443\u0441\u0442\u043e\u0439", error?.message)
        // The refused import leaves the recordings folder empty.
        assertTrue(app.recordingsDir().list()!!.isEmpty())
    }
}
