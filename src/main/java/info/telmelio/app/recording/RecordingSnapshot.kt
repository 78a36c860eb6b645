/*
 * An immutable view of one recording session as the service publishes it. The defaults describe
 * the idle state, and copy() makes the partial updates.
 */
package info.telmelio.app.recording

import info.telmelio.app.model.AppSection

data class RecordingSnapshot(
    val sessionId: Long = 0,
    val phase: RecordingPhase = RecordingPhase.Idle,
    val section: AppSection = AppSection.Recordings,
    val outputPath: String? = null,
    val elapsedMs: Long = 0,
    val audioLevel: Float = 0f,
    val message: String = "Готов к записи",
    val partialFileSaved: Boolean = false,
) {
    /**
     * Starting through Stopping count as active; Idle, Completed and Failed do not.
     */
    val isActive: Boolean
        get() =
            phase == RecordingPhase.Starting ||
                phase == RecordingPhase.Recording ||
                phase == RecordingPhase.Paused ||
                phase == RecordingPhase.Stopping

    val isPaused: Boolean
        get() = phase == RecordingPhase.Paused
}
