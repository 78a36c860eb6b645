/*
 * Drives MainActivity under Robolectric against a StandInServer started afresh for each test,
 * covering the server status line, token setup, update offers and transcription of recordings.
 * setUp clears the process-wide recording store, installs AndroidKeyStoreStandIn and
 * MediaStoreStandIn, starts the server and gives "good-token" a balance of 3,600, which the
 * transcription tests read back to see what was charged. Each test saves a token or not, launches
 * the activity and then waits for texts on screen with waitForText. tearDown closes the activity
 * before the server.
 */
package info.telmelio.app

import android.content.Intent
import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import info.telmelio.app.files.plannerRecordingsDir
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.host.AndroidKeyStoreStandIn
import info.telmelio.app.host.MediaStoreStandIn
import info.telmelio.app.recording.RecordingCompletionStore
import info.telmelio.app.security.SERVER_ACCESS_TOKEN_PREF
import info.telmelio.app.security.getSecretString
import info.telmelio.app.security.openAiPreferences
import info.telmelio.app.security.saveSecretString
import info.telmelio.app.server.StandInServer
import info.telmelio.app.server.TranscriptionServerStandIn
import java.io.File
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * These are exact on-screen texts, matched whole unless a call passes substring = true.
 */
private const val SERVER_CONNECTED = "\u0421\u0435\u0440\u0432\u0435\u0440: \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d"
private const val TRANSCRIBE = "\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0438\u0440\u043e\u0432\u0430\u0442\u044c"
private const val UPDATE_APP = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435"

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * The empty rule starts no activity itself, so each test prepares storage and tokens first and
     * then launches MainActivity through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StandInServer
    /**
     * Stays null until launch, so tearDown closes only a scenario that was actually started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        resetRecordingStore()
        AndroidKeyStoreStandIn.install()
        MediaStoreStandIn.install()
        server = StandInServer.start()
        // The tests treat this balance as seconds: a 2,000 ms clip takes it from 3,600 to 3,598,
        // and a 2,400,000 ms one takes it to 1,200.
        server.transcription.tokens["good-token"] = 3_600
    }

    @After fun tearDown() {
        scenario?.close()
        server.close()
    }

    /**
     * Called before launch, the app finds the token when it starts; called mid-test, it swaps the
     * token that the next request uses.
     */
    private fun saveToken(token: String) = app.openAiPreferences().saveSecretString(SERVER_ACCESS_TOKEN_PREF, token)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Opens a recording's actions and asks for its transcription. */
    private fun transcribe(name: String) {
        rule.waitForText(name)
        // The name can match more than one node, so the first one, the recording's row, is tapped.
        rule.onAllNodesWithText(name)[0].performClick()
        rule.onNodeWithText(TRANSCRIBE).performClick()
    }

    @Test fun savedTokenConnectsAndNoTokenAsksForSetup() {
        launch()
        // With no token saved the status line shows its setup text; the gear then opens the
        // settings where the token field is filled.
        rule.waitForText("\u0421\u0435\u0440\u0432\u0435\u0440: \u043d\u0443\u0436\u0435\u043d \u0442\u043e\u043a\u0435\u043d")
        rule.onNodeWithText("\u2699").performClick()
        rule.onNode(hasSetTextAction() and hasText("\u0422\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430")).performTextReplacement("good-token")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430").performScrollTo().performClick()
        // The server knows "good-token", so saving it turns the status to connected.
        rule.waitForText(SERVER_CONNECTED)
        // performScrollTo fails when no node matches, so this also checks that the 1.0 (1) version
        // text is on the settings screen.
        rule.onNodeWithText("\u0412\u0435\u0440\u0441\u0438\u044f 1.0 (1)").performScrollTo()
        val preferences = app.openAiPreferences()
        assertEquals("good-token", preferences.getSecretString(SERVER_ACCESS_TOKEN_PREF))
        // The raw preference value differs from the token, so it is not kept in plain text; only
        // getSecretString gives the token back.
        assertNotEquals("good-token", preferences.getString(SERVER_ACCESS_TOKEN_PREF, null))
    }

    @Test fun failedSecretSaveSaysSoAndLinksOpen() {
        // Without the AndroidKeyStore provider that setUp installed, saving the API key fails and
        // the screen says so; the next test's setUp adds the provider again.
        Security.removeProvider("AndroidKeyStore")
        launch()
        rule.onNodeWithText("\u2699").performClick()
        rule.onNode(hasSetTextAction() and hasText("OpenAI API key")).performTextReplacement("sk-standin-key")
        rule.onNodeWithText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c API key").performClick()
        rule.waitForText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", substring = true)
        rule.onNodeWithText("\u041a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c").performScrollTo().performClick()
        // The privacy link's tap must start an intent whose data is PRIVACY_POLICY_URL, read from
        // the activity shadow's next started intent.
        scenario!!.onActivity { assertEquals(PRIVACY_POLICY_URL, shadowOf(it).nextStartedActivity.dataString) }
    }

    @Test fun stoppedServerShowsOffline() {
        saveToken("good-token")
        launch()
        rule.waitForText(SERVER_CONNECTED)
        // Closing the server after connecting and then tapping the status line starts a new check
        // that finds nothing listening.
        server.close()
        rule.onNodeWithText(SERVER_CONNECTED).performClick()
        rule.waitForText("\u0421\u0435\u0440\u0432\u0435\u0440: \u043d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438")
    }

    /**
     * With the server's default release the app offers an update, and its tap must start
     * ACTION_VIEW on the expected download address.
     */
    @Test fun newerReleaseShowsUpdateButton() {
        saveToken("good-token")
        launch()
        rule.waitForText(UPDATE_APP)
        rule.onNodeWithText(UPDATE_APP).performClick()
        scenario!!.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://downloads.example/download", started.dataString)
        }
    }

    @Test fun sameReleaseShowsNoUpdateButton() {
        // A versionCode of 1 matches the (1) in the app's own version text, so no update is
        // offered.
        server.transcription.release = TranscriptionServerStandIn.release(versionCode = 1)
        saveToken("good-token")
        launch()
        rule.waitForText(SERVER_CONNECTED)
        rule.onNodeWithText(UPDATE_APP).assertDoesNotExist()
    }

    @Test fun transcribesARecording() {
        saveToken("good-token")
        // 2,000 ms of 16-bit mono audio at 44.1 kHz is 176,400 data bytes.
        placeWav("talk.wav", 2_000)
        launch()
        transcribe("talk")
        rule.waitForText("\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0444\u0430\u0439\u043b talk.wav (audio/wav", substring = true)
        // 3,600 minus the 2 seconds of the clip.
        assertEquals(3_598L, server.transcription.tokens["good-token"])
    }

    @Test fun refusedTokenExhaustedQuotaAndLargeFileShowTheirMessages() {
        // The server holds no balance for "stale-token", so the first attempt ends with the
        // refused-token message.
        saveToken("stale-token")
        placeWav("talk.wav", 2_000)
        launch()
        transcribe("talk")
        rule.waitForText("\u0422\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442", substring = true)

        saveToken("good-token")
        // A balance of 1 is below the 2 the clip needs, and the expected message carries that need
        // as 0 and 2.
        server.transcription.tokens["good-token"] = 1
        transcribe("talk")
        rule.waitForText("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043c\u0438\u043d\u0443\u0442: \u043d\u0443\u0436\u043d\u043e 0 \u043c\u0438\u043d 2 \u0441", substring = true)

        server.transcription.tokens["good-token"] = 3_600
        // The 176,400-byte clip exceeds the 1,000-byte limit, so the upload is refused, and the
        // assert below shows nothing was charged for it.
        server.transcription.maxUploadBytes = 1_000
        transcribe("talk")
        rule.waitForText("\u0424\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439", substring = true)
        assertEquals(3_600L, server.transcription.tokens["good-token"])
    }

    @Test fun largeTranscriptionAsksFirst() {
        saveToken("good-token")
        // These bytes are not real audio; the duration comes from the metadata added next.
        val lecture = File(app.recordingsDir(), "lecture.m4a").apply { writeBytes(ByteArray(4_000) { it.toByte() }) }
        // Robolectric's retriever reports 2,400,000 ms for this path, which is 2,400 s or 40
        // minutes against a 3,600 s (60 minute) balance, so the app asks before sending.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(lecture.absolutePath), MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000",
        )
        launch()
        transcribe("lecture")
        rule.waitForText("\u0411\u043e\u043b\u044c\u0448\u0430\u044f \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044f")
        rule.onNodeWithText("40 \u043c\u0438\u043d 0 \u0441 \u0438\u0437 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 60 \u043c\u0438\u043d 0 \u0441", substring = true).assertExists()
        // Confirming sends the upload, whose reply names the 2,400.0 s duration, and 3,600 minus
        // 2,400 leaves 1,200.
        rule.onNodeWithText("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c").performClick()
        rule.waitForText("\u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c 2400.0 \u0441", substring = true)
        assertEquals(1_200L, server.transcription.tokens["good-token"])
    }

    @Test fun cancelStopsARunningTranscription() {
        saveToken("good-token")
        // The server holds each upload for 5,000 ms, which keeps the job running while the cancel
        // button is tapped.
        server.transcription.uploadDelayMs = 5_000
        placeWav("talk.wav", 2_000)
        launch()
        transcribe("talk")
        rule.waitForText("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044e")
        rule.onNodeWithText("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044e").performClick()
        rule.waitForText("\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044f \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430")
    }

    @Test fun finishedPlannerRecordingIsTranscribedWithoutATap() {
        saveToken("good-token")
        // Hands the finished planner file to the app before launch; the app picks it up on start
        // and transcribes it with no tap, as the wait for the reply shows.
        RecordingCompletionStore.savePlanner(app, placeWav("plan.wav", 1_000, app.plannerRecordingsDir()))
        launch()
        rule.waitForText("\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0444\u0430\u0439\u043b plan.wav", substring = true)
    }
}
