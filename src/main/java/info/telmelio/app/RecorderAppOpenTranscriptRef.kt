/*
 * Turns a recording into a call of recorderAppOpenTranscript with the held selected-transcript and
 * edit-text states, as a one-argument callable.
 */
package info.telmelio.app

import androidx.compose.runtime.MutableState
import info.telmelio.app.model.Recording

internal class RecorderAppOpenTranscriptRef(
    private val selectedTranscript: MutableState<Recording?>,
    private val transcriptEditText: MutableState<String>,
) : Function1<Recording, Unit> {
    override fun invoke(recording: Recording) =
        recorderAppOpenTranscript(selectedTranscript, transcriptEditText, recording)
}
