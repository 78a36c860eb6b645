/*
 * Drives the transcript screen of MainActivity with a StandInServer running. It covers editing,
 * saving and exporting a transcript, running AI tasks with a saved OpenAI key, the messages for an
 * empty task or a missing or wrong key, and building and saving a prompt. setUp stores TRANSCRIPT
 * for a 2,000 ms talk.wav before launch, so the recording opens with that transcript already
 * there. launch saves a key unless given null and waits for the recording's row; tearDown closes
 * the activity and then the server.
 */
package info.telmelio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import info.telmelio.app.data.RecordingCatalog
import info.telmelio.app.host.AndroidKeyStoreStandIn
import info.telmelio.app.security.OPENAI_API_KEY_PREF
import info.telmelio.app.security.openAiPreferences
import info.telmelio.app.security.saveSecretString
import info.telmelio.app.server.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val TRANSCRIPT = "First idea. Second idea! Third one."
private const val AI_TASK = "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u0418\u0418"
private const val RUN = "\u0412\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c"

@RunWith(RobolectricTestRunner::class)
class TranscriptTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StandInServer
    /**
     * lateinit, so tearDown relies on every test having called launch.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        resetRecordingStore()
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start()
        RecordingCatalog(app).saveTranscript(placeWav("talk.wav", 2_000), TRANSCRIPT)
    }

    @After fun tearDown() {
        scenario.close()
        server.close()
    }

    private fun launch(apiKey: String? = "sk-standin-key") {
        // A null key saves nothing, so the app starts with no OpenAI key.
        apiKey?.let { app.openAiPreferences().saveSecretString(OPENAI_API_KEY_PREF, it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("talk")
    }

    /** The transcripts panel's row follows the recording's row. */
    private fun openTranscript() = rule.onAllNodesWithText("talk")[1].performClick()

    private fun runAiTask(preset: String) {
        // Picks a preset by its label and then runs it.
        rule.onNodeWithText(preset).performScrollTo().performClick()
        rule.onNodeWithText(RUN).performClick()
    }

    @Test fun editsSavesAndExportsTheTranscript() {
        launch()
        openTranscript()
        // The editor is found by its current text, the stored transcript.
        rule.onNode(hasSetTextAction() and hasText(TRANSCRIPT)).performTextReplacement("Edited text.")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c").performScrollTo().performClick()
        rule.waitForText("\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430")
        // The export asks the system to create a document; the test catches that request and
        // answers it by hand below.
        rule.onNodeWithText("\u0424\u0430\u0439\u043b .txt").performScrollTo().performClick()
        rule.waitForIdle()
        val copy = File(app.cacheDir, "transcript.txt")
        scenario.onActivity {
            // The request suggests the title talk_transcript.txt; answering RESULT_OK with a file
            // URI in the cache makes the app write the edited text there.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals("talk_transcript.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        }
        rule.waitForText("\u0424\u0430\u0439\u043b talk_transcript.txt \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d")
        assertEquals("Edited text.", copy.readText())
        // The edit also reached the catalog, not only the exported file.
        assertEquals("Edited text.", RecordingCatalog(app).loadRecordings().single().transcript)
    }

    @Test fun runsAiTasksKeepsTheResultAndOpensTheCalendar() {
        launch()
        openTranscript()
        rule.onNodeWithText(AI_TASK).performScrollTo().performClick()
        runAiTask("\u0420\u0435\u0437\u044e\u043c\u0435 \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u0438")
        // The expected result opens with SUMMARY_TASK in quotes, followed by the first two
        // sentences of the transcript.
        rule.waitForText("\u00ab$SUMMARY_TASK\u00bb\nFirst idea. Second idea!", substring = true)
        runAiTask("\u0417\u0430\u043c\u0435\u0442\u043a\u0430 \u0438 \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435")
        rule.waitForText("\u00ab$NOTE_TASK\u00bb", substring = true)
        // The note result becomes a calendar event: ACTION_INSERT on the events URI, with the
        // result in the description.
        rule.onNodeWithText("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044c").performScrollTo().performClick()
        scenario.onActivity {
            val calendar = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_INSERT, calendar.action)
            assertEquals(CalendarContract.Events.CONTENT_URI, calendar.data)
            assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.contains(NOTE_TASK))
        }
        // The result is kept: it comes back as the recording's AI result, ready to use.
        rule.onNodeWithText("\u041e\u0442\u043c\u0435\u043d\u0430").performClick()
        rule.waitForText("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0418\u0418")
        rule.onNodeWithText("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText(NOTE_TASK, substring = true)).assertExists()
        // The catalog keeps the AI result that contains NOTE_TASK.
        assertTrue(RecordingCatalog(app).loadRecordings().single().aiResult!!.contains(NOTE_TASK))
    }

    @Test fun refusesEmptyTaskMissingKeyAndWrongKey() {
        launch(apiKey = null)
        openTranscript()
        rule.onNodeWithText(AI_TASK).performScrollTo().performClick()
        // Running with no preset chosen and no text typed gives the empty-task message.
        rule.onNodeWithText(RUN).performClick()
        rule.waitForText("\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u0434\u043b\u044f \u0418\u0418 \u043f\u0443\u0441\u0442\u043e\u0435")
        // With a task but no key saved, the app asks for the key in settings.
        runAiTask("\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u0442\u0435\u043a\u0441\u0442\u0430")
        rule.waitForText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0435 OpenAI API key \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445")
        // The key is saved while the screen stays open; the next run uses it and gets the
        // wrong-key message.
        app.openAiPreferences().saveSecretString(OPENAI_API_KEY_PREF, "sk-wrong")
        rule.onNodeWithText(RUN).performClick()
        rule.waitForText("OpenAI API key \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439", substring = true)
    }

    @Test fun buildsAndSavesAPrompt() {
        launch()
        rule.onNodeWithText("\u041f\u0440\u043e\u043c\u0442").performClick()
        // 1500 is outside the 1 to 1000 range that the message names, so it is refused.
        rule.onNode(hasSetTextAction() and hasText("\u041e\u0431\u044a\u0435\u043c \u043f\u0440\u043e\u043c\u0442\u0430", substring = true)).performTextReplacement("1500")
        rule.waitForText("\u041e\u0431\u044a\u0435\u043c \u043f\u0440\u043e\u043c\u0442\u0430: \u0447\u0438\u0441\u043b\u043e \u043e\u0442 1 \u0434\u043e 1000")
        // The field still shows 1500, so it is found by that text and set to 60.
        rule.onNode(hasSetTextAction() and hasText("1500")).performTextReplacement("60")
        rule.onNode(hasSetTextAction() and hasText("\u041a\u043b\u044e\u0447\u0435\u0432\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430", substring = true)).performTextReplacement("Plan")
        for (point in listOf("one", "two")) {
            // The third editable field takes each point before it is added.
            rule.onAllNodes(hasSetTextAction())[2].performScrollTo().performTextReplacement(point)
            rule.onNodeWithText("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043f\u0443\u043d\u043a\u0442").performScrollTo().performClick()
        }
        // The prompt joins the key task, the points as dash lines and the transcript, then is cut
        // to the 60-character size set above.
        val expected = "\u0417\u0430\u0434\u0430\u0447\u0430: Plan\n\u041f\u0443\u043d\u043a\u0442\u044b:\n- one\n- two\n\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0442:\nFirst idea. Second idea! Third one.".take(60)
        rule.waitForText(expected)
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442").performClick()
        rule.waitForText("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d")
        // Saving stores that 60-character prompt as the recording's AI result.
        assertEquals(expected, RecordingCatalog(app).loadRecordings().single().aiResult)
    }
}
