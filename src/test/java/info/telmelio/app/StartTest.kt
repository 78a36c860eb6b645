/*
 * Launches MainActivity on a 411 by 891 dp screen with two WAV files already in the recordings
 * folder, then checks the start screen: its fixed labels, both recordings listed by name without
 * extension, the duration of the longer one and an offline server status. No server is started and
 * no token is saved in this test.
 */
package info.telmelio.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = resetRecordingStore()

    @Test fun startShowsMainScreenAndRecordingsFromTheFolder() {
        placeWav("first.wav", 2_000)
        // This 3,000 ms file is the one whose 00:03 duration is waited for below.
        placeWav("second.wav", 3_000)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("\u0417\u0430\u043f\u0438\u0441\u0438").assertExists()
            rule.onNodeWithText("\u041f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0449\u0438\u043a").assertExists()
            rule.onNodeWithText("\u2699").assertExists()
            rule.onNodeWithText("\u0413\u043e\u0442\u043e\u0432 \u043a \u0437\u0430\u043f\u0438\u0441\u0438").assertExists()
            rule.waitForText("first")
            rule.waitForText("second")
            // Duration read from the WAV header, next to the type label.
            rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u00b7 00:03", substring = true)
            // Nothing listens for the server here: the check ends offline.
            rule.waitForText("\u0421\u0435\u0440\u0432\u0435\u0440: \u043d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438")
        }
    }
}
