/*
 * Names the stages a transcription job can report in its snapshot.
 */
package info.telmelio.app.network

enum class TranscriptionJobPhase {
    Idle,
    Queued,
    Uploading,
    Retrying,
    Completed,
    Failed,
    Cancelled
}
