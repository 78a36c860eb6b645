/*
 * Session lifecycle; RecordingSnapshot treats Starting through Stopping as active.
 */
package info.telmelio.app.recording

enum class RecordingPhase {
    Idle,
    Starting,
    Recording,
    Paused,
    Stopping,
    Completed,
    Failed,
}
