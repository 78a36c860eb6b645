/*
 * Binds one recording to the row callback, so a no-argument click calls it with that recording.
 */
package info.telmelio.app

import info.telmelio.app.model.Recording

internal class RecorderScreenRecordingClick(
    private val onRecordingClick: (Recording) -> Unit,
    private val recording: Recording,
) : Function0<Unit> {
    override fun invoke() = onRecordingClick(recording)
}
