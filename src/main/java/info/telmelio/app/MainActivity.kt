package info.telmelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * enableEdgeToEdge runs before setContent so the first frame already draws behind the system bars.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A lambda here would make the Compose compiler emit a second ComposableSingletons$MainActivityKt.
        setContent(content = `ComposableSingletons$MainActivityKt`.themedRecorderApp)
    }
}
