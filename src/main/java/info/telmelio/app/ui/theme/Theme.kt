/*
 * Chooses between two fixed Material 3 color schemes and wraps content in MaterialTheme with the
 * chosen one. darkTheme defaults to the system dark-mode setting, so a caller can force either
 * scheme by passing it.
 */
package info.telmelio.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these six roles are set here; every other role keeps the default that lightColorScheme and
 * darkColorScheme supply.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFB3261E),
    onPrimary = Color.White,
    secondary = Color(0xFF4A5C92),
    onSecondary = Color.White,
    background = Color(0xFFFFFBFF),
    surface = Color(0xFFFFFBFF),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB4AB),
    onPrimary = Color(0xFF690005),
    secondary = Color(0xFFB3C5FF),
    onSecondary = Color(0xFF1A2E60),
    background = Color(0xFF201A19),
    surface = Color(0xFF201A19),
)

@Composable
fun AIDictaphoneTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
