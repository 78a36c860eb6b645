/*
 * Binds one transcript to the prompt-builder callback, so a no-argument click calls it with that
 * recording.
 */
package info.telmelio.app

import info.telmelio.app.model.Recording

internal class TranscriptsPanelPromptBuilderClick(
    private val onPromptBuilderClick: (Recording) -> Unit,
    private val recording: Recording,
) : Function0<Unit> {
    override fun invoke() = onPromptBuilderClick(recording)
}
