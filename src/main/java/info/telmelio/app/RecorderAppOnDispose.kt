/*
 * Stops the given AudioPlayer when Compose disposes the effect that returned this result.
 */
package info.telmelio.app

import androidx.compose.runtime.DisposableEffectResult
import info.telmelio.app.playback.AudioPlayer

class RecorderAppOnDispose(
    private val player: AudioPlayer,
) : DisposableEffectResult {
    override fun dispose() = player.stop()
}
