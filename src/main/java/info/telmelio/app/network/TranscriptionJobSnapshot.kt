/*
 * Immutable view of one transcription job's recording, phase, attempt count, result and error.
 */
package info.telmelio.app.network

import info.telmelio.app.model.Recording

data class TranscriptionJobSnapshot(
    val id: Long = 0L,
    val recording: Recording? = null,
    val phase: TranscriptionJobPhase = TranscriptionJobPhase.Idle,
    val attempt: Int = 0,
    val result: String? = null,
    val error: String? = null
) {
    /**
     * Idle, Completed, Failed and Cancelled all yield false.
     */
    val isActive: Boolean
        get() = phase == TranscriptionJobPhase.Queued ||
            phase == TranscriptionJobPhase.Uploading ||
            phase == TranscriptionJobPhase.Retrying
}
