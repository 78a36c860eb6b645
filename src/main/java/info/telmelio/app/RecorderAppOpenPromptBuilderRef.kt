/*
 * Holds the five prompt-builder state holders and, when called with a recording, passes all of
 * them plus that recording to recorderAppOpenPromptBuilder.
 */
package info.telmelio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import info.telmelio.app.model.Recording

internal class RecorderAppOpenPromptBuilderRef(
    private val promptBuilderPoints: SnapshotStateList<String>,
    private val promptBuilderTarget: MutableState<Recording?>,
    private val promptBuilderLengthText: MutableState<String>,
    private val promptBuilderTask: MutableState<String>,
    private val promptBuilderResult: MutableState<String>,
) : Function1<Recording, Unit> {
    /**
     * The call is positional, so the order must stay points, target, length text, task, result,
     * then the recording.
     */
    override fun invoke(recording: Recording) =
        recorderAppOpenPromptBuilder(
            promptBuilderPoints, promptBuilderTarget, promptBuilderLengthText,
            promptBuilderTask, promptBuilderResult, recording,
        )
}
