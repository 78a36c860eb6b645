/*
 * Binds the recorder view model and the recording snapshot state into a no-argument callable that
 * runs recorderAppToggleRecordingPause, passing the State itself.
 */
package info.telmelio.app

import androidx.compose.runtime.State
import info.telmelio.app.recording.RecordingSnapshot
import info.telmelio.app.ui.RecorderViewModel

internal class RecorderAppToggleRecordingPauseRef(
    private val recorderViewModel: RecorderViewModel,
    private val recordingSnapshot: State<RecordingSnapshot?>,
) : Function0<Unit> {
    override fun invoke() = recorderAppToggleRecordingPause(recorderViewModel, recordingSnapshot)
}
