/*
 * Wraps the transcription view model and the status-message state in one no-argument callable that
 * passes both to recorderAppCancelTranscription.
 */
package info.telmelio.app

import androidx.compose.runtime.MutableState
import info.telmelio.app.network.TranscriptionQueueViewModel

internal class RecorderAppCancelTranscriptionRef(
    private val transcriptionViewModel: TranscriptionQueueViewModel,
    private val statusMessage: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() =
        recorderAppCancelTranscription(transcriptionViewModel, statusMessage)
}
