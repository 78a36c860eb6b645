/*
 * Stand-in for the Android device: the README's start command runs this under Robolectric. It
 * registers the device's MediaStore and key store stand-ins, starts the server stand-ins, launches
 * the real MainActivity, waits for the first server check, writes a PNG of the screen to target/screen.png and prints every text on the
 * screen. Not a test (surefire's default run does not pick it up by name).
 */
package info.telmelio.app.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import info.telmelio.app.MainActivity
import info.telmelio.app.server.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        MediaStoreStandIn.install()
        AndroidKeyStoreStandIn.install()
        StandInServer.start().use { runApp() }
    }

    private fun runApp() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(15_000) { screenTexts().any { it.startsWith("Сервер: ") && !it.endsWith("проверка...") } }
        lateinit var bitmap: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        val output = File(System.getProperty("shot.dir", "target"), "screen.png")
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${output.absolutePath}")
        screenTexts().forEach { println("  $it") }
    }

    private fun screenTexts(): List<String> =
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            buildList {
                fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                    node.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
                    node.children.forEach(::visit)
                }
                visit(root)
            }
        }
}
