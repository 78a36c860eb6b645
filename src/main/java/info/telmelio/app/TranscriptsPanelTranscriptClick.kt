/*
 * Binds one transcript to the open callback, so a no-argument click calls it with that recording.
 */
package info.telmelio.app

import info.telmelio.app.model.Recording

internal class TranscriptsPanelTranscriptClick(
    private val onTranscriptClick: (Recording) -> Unit,
    private val recording: Recording,
) : Function0<Unit> {
    override fun invoke() = onTranscriptClick(recording)
}
