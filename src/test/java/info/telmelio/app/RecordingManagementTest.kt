/*
 * Robolectric UI tests that drive MainActivity's recording list through Compose. Each test starts
 * from a reset store holding one WAV named talk with a saved transcript, opens a row's actions,
 * and checks what the screen shows and what ends up on disk or in MediaStore. TestAudioProvider
 * serves the content Uris handed to the app in place of a real import picker, with MIME types that
 * each test sets through its shared types map. answerPicker answers the activity's pending picker
 * request, so the app receives a chosen Uri without any picker UI. Labels are matched by their
 * exact text, so changing the app's strings breaks these tests.
 */
package info.telmelio.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import info.telmelio.app.data.RecordingCatalog
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.host.MediaStoreStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Serves files from a folder as content://test.audio/NAME, with the MIME type the test gives. */
class TestAudioProvider : ContentProvider() {
    /**
     * Returning true tells Android that the provider loaded; it keeps no state beyond its
     * companion object.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The result is null for any name the test never put into types, so such a file reaches the
     * app without a MIME type.
     */
    override fun getType(uri: Uri) = types[uri.lastPathSegment]
    /**
     * The Uri must have a last segment. The file is opened read-only from folder, so the app can
     * only read what the test placed there.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Writes are refused: insert returns no Uri, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * This is a getter, so it rebuilds the path from the app's cache dir on every access and
         * calls mkdirs each time; mkdirs does nothing when the folder already exists.
         */
        val folder: File get() = File(app.cacheDir, "picked").also(File::mkdirs)
        /**
         * The map lives in the companion and nothing here clears it, so entries set by earlier
         * tests stay in place; each test sets the type it needs before answering the picker.
         */
        val types = mutableMapOf<String, String>()
    }
}

@RunWith(RobolectricTestRunner::class)
// No size qualifier: with one, a dialog holding a text field never idles (Robolectric issue 8460).
class RecordingManagementTest {
    /**
     * createEmptyComposeRule launches no activity of its own. The scenario launched in setUp
     * provides the composition that the rule then queries.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var mediaStore: MediaStoreStandIn
    private lateinit var talk: File

    /**
     * Order matters here. The store is reset and MediaStoreStandIn installed before anything
     * writes. The provider is registered before any picker answer points at it. talk.wav and its
     * transcript exist before launch, so the first list already shows them.
     */
    @Before fun setUp() {
        resetRecordingStore()
        mediaStore = MediaStoreStandIn.install()
        Robolectric.setupContentProvider(TestAudioProvider::class.java, "test.audio")
        talk = placeWav("talk.wav", 2_000)
        RecordingCatalog(app).saveTranscript(talk, "Hello transcript")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // ActivityScenario.launch can return before Compose has drawn, so setUp waits until talk
        // is visible before any test clicks.
        rule.waitForText("talk")
    }

    /**
     * Closing the scenario destroys the activity, so the next setUp launches a fresh one.
     */
    @After fun tearDown() = scenario.close()

    /** The recording's row comes first; its transcript's row follows in the transcripts panel. */
    private fun openActions(name: String = "talk") {
        rule.onAllNodesWithText(name)[0].performClick()
        // waitForIdle lets the actions menu compose before the caller looks for its items;
        // performClick throws if no node carries the name.
        rule.waitForIdle()
    }

    /** Answers the create-document or get-content picker the app just opened with a Uri. */
    private fun answerPicker(uri: Uri): Intent {
        var started: Intent? = null
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            started = request.intent
            // The result is delivered as RESULT_OK with the Uri as its data, the same shape a real
            // picker returns.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The started intent is returned so tests can check its action, title extra or type.
        return started!!
    }

    /** Imports lecture.wav through the picker and waits until its durable copy is made. */
    private fun importLecture() {
        // The file goes into the provider's folder, not the recordings dir, so only the import can
        // bring it into the app.
        placeWav("lecture.wav", 1_000, TestAudioProvider.folder)
        TestAudioProvider.types["lecture.wav"] = "audio/wav"
        rule.onNodeWithText("\u0418\u043c\u043f\u043e\u0440\u0442").performClick()
        rule.waitForIdle()
        answerPicker(Uri.parse("content://test.audio/lecture.wav"))
        // The wait matches part of the status text, so extra words around it still match.
        rule.waitForText("\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f \u0441\u043e\u0437\u0434\u0430\u043d\u0430", substring = true)
    }

    @Test fun playsAndStops() {
        // MediaInfo(2_000, 0) registers talk's path as 2 000 ms long with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(talk.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))
        openActions()
        rule.onNodeWithText("\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438").performClick()
        rule.waitForText("\u25b6 \u0438\u0433\u0440\u0430\u0435\u0442", substring = true)
        rule.onNodeWithText("\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c").performClick()
        // The wait polls until no node holds the playing text at all.
        rule.waitUntil { rule.onAllNodesWithText("\u25b6 \u0438\u0433\u0440\u0430\u0435\u0442", substring = true).fetchSemanticsNodes().isEmpty() }
        // Played to its end, the recording stops by itself.
        rule.onNodeWithText("\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438").performClick()
        rule.waitForText("\u25b6 \u0438\u0433\u0440\u0430\u0435\u0442", substring = true)
        // This advances the main looper's clock by 2 500 ms, past the 2 000 ms registered above,
        // so the player reaches its end without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        rule.waitUntil { rule.onAllNodesWithText("\u25b6 \u0438\u0433\u0440\u0430\u0435\u0442", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun renamesAndRefusesBlankName() {
        openActions()
        rule.onNodeWithText("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c").performClick()
        // Three spaces replace the field's text. The save that follows must be refused, leaving
        // the row under its old name.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c").performClick()
        rule.waitForText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f \u0437\u0430\u043f\u0438\u0441\u0438")
        openActions()
        rule.onNodeWithText("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Plan: Q3")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c").performClick()
        // The colon in Plan: Q3 is shown as an underscore, so the saved name reads Plan_ Q3.
        rule.waitForText("Plan_ Q3")
    }

    @Test fun setsTypeAndTags() {
        openActions()
        rule.onNodeWithText("\u0422\u0438\u043f \u0438 \u0442\u0435\u0433\u0438").performClick()
        rule.onNodeWithText("\u0418\u0434\u0435\u044f").performClick()
        rule.onNodeWithText("\u0422\u0435\u0433\u0438 \u0447\u0435\u0440\u0435\u0437 \u0437\u0430\u043f\u044f\u0442\u0443\u044e").performTextReplacement("xy")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c").performClick()
        // The row should show the type label clicked above, followed by 00:02, which is talk's two
        // seconds.
        rule.waitForText("\u0418\u0434\u0435\u044f \u00b7 00:02", substring = true)
        // The text xy typed into the tags field must produce #x somewhere; because this is a
        // substring match, #xy also satisfies it.
        rule.waitForText("#x", substring = true)
    }

    @Test fun deletesAfterConfirmation() {
        openActions()
        // The same label is clicked twice: first in the actions menu, then on the confirm button
        // of the prompt whose text is checked in between.
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c").performClick()
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c?").assertExists()
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c").performClick()
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0430")
        rule.onNodeWithText("talk").assertDoesNotExist()
        // The WAV must be gone from disk, not only from the list.
        assertTrue(!talk.exists())
    }

    @Test fun exportsAudioAndTranscript() {
        openActions()
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0430\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b").performClick()
        rule.waitForIdle()
        // Uri.fromFile gives a file Uri, so the exported bytes land in cacheDir, where the test
        // reads them back.
        val audioCopy = File(app.cacheDir, "audio-copy")
        val audioRequest = answerPicker(Uri.fromFile(audioCopy))
        // The audio export must ask for ACTION_CREATE_DOCUMENT with the source file name,
        // talk.wav, as the suggested title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, audioRequest.action)
        assertEquals("talk.wav", audioRequest.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitForText("\u0410\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d")
        assertTrue(audioCopy.readBytes().contentEquals(talk.readBytes()))

        openActions()
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044e").performClick()
        rule.waitForIdle()
        val textCopy = File(app.cacheDir, "text-copy")
        // The suggested transcript title is the recording's name plus _transcript.txt.
        assertEquals("talk_transcript.txt", answerPicker(Uri.fromFile(textCopy)).getStringExtra(Intent.EXTRA_TITLE))
        rule.waitForText("talk_transcript.txt", substring = true)
        // The exported text must equal the transcript saved in setUp exactly, with nothing added.
        assertEquals("Hello transcript", textCopy.readText())
    }

    @Test fun exportWithoutTranscriptSaysSo() {
        // silent.wav is placed after launch and gets no transcript. recreate makes the activity
        // load the list again, so the new row appears.
        placeWav("silent.wav", 1_000)
        scenario.recreate()
        rule.waitForText("silent")
        openActions("silent")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044e").performClick()
        rule.waitForText("\u0423 \u0437\u0430\u043f\u0438\u0441\u0438 \u043d\u0435\u0442 \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u0438")
    }

    @Test fun importsAudioAndRefusesOtherFiles() {
        placeWav("meeting.wav", 1_000, TestAudioProvider.folder)
        TestAudioProvider.types["meeting.wav"] = "audio/wav"
        rule.onNodeWithText("\u0418\u043c\u043f\u043e\u0440\u0442").performClick()
        rule.waitForIdle()
        assertEquals("audio/*", answerPicker(Uri.parse("content://test.audio/meeting.wav")).type)
        rule.waitForText("meeting")
        // The import leaves a copy with the source's name in recordingsDir.
        assertTrue(File(app.recordingsDir(), "meeting.wav").isFile)

        // notes.txt is typed text/plain, so this second import must be refused.
        File(TestAudioProvider.folder, "notes.txt").writeText("not audio")
        TestAudioProvider.types["notes.txt"] = "text/plain"
        rule.onNodeWithText("\u0418\u043c\u043f\u043e\u0440\u0442").performClick()
        rule.waitForIdle()
        answerPicker(Uri.parse("content://test.audio/notes.txt"))
        rule.waitForText("\u041d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0430\u0443\u0434\u0438\u043e\u0444\u043e\u0440\u043c\u0430\u0442")
        // After the refused import, only the two WAVs are present. Filtering on .wav ignores any
        // other entries in the folder.
        assertEquals(listOf("meeting.wav", "talk.wav"), app.recordingsDir().list()!!.filter { it.endsWith(".wav") }.sorted())
    }

    @Test fun importedRecordingIsArchivedAndRestoredAfterLoss() {
        importLecture()
        // Each Downloads row is read as a pair of display name and IS_PENDING flag.
        // generateSequence stops at the first moveToNext that returns false.
        val archived = app.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.IS_PENDING),
            null, null, null,
        )!!.use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getInt(1) else null }.toList() }
        // There must be exactly one archived row, lecture.wav, with IS_PENDING 0, which means its
        // write was completed.
        assertEquals(listOf("lecture.wav" to 0), archived)

        // The app's storage loses the file; the next start brings it back from the archive.
        val local = File(app.recordingsDir(), "lecture.wav")
        // The bytes are read before deleting, so the restored copy can be compared byte for byte.
        val bytes = local.readBytes()
        local.delete()
        // recreate runs the activity's start path again within the same scenario.
        scenario.recreate()
        rule.waitForText("lecture")
        assertTrue(local.readBytes().contentEquals(bytes))
    }

    @Test fun deletedRecordingStaysGoneAfterRestart() {
        importLecture()
        openActions("lecture")
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c").performClick()
        // The second click confirms in the prompt, as in deletesAfterConfirmation.
        rule.onNodeWithText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c").performClick()
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0430")

        // A fresh start restores from the archive before the list shows.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("talk")
        rule.onNodeWithText("lecture").assertDoesNotExist()
        assertTrue(!File(app.recordingsDir(), "lecture.wav").exists())
        // This counts every Downloads row. Zero means the delete also removed the archived copy,
        // so the restore has nothing to bring back.
        val archived = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }
        assertEquals(0, archived)
    }
}
