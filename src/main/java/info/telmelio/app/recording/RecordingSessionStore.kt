/*
 * Holds the current RecordingSnapshot for the whole process: the service writes it, and readers
 * observe state. All writes are synchronized on the object, so partial updates, which read, copy
 * and write back, can't overwrite a concurrent publish.
 */
package info.telmelio.app.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object RecordingSessionStore {
    private val mutableState = MutableStateFlow(RecordingSnapshot())

    val state: StateFlow<RecordingSnapshot> = mutableState.asStateFlow()

    @Synchronized
    internal fun publish(snapshot: RecordingSnapshot) {
        mutableState.value = snapshot
    }

    internal fun refreshActive(
        sessionId: Long,
        elapsedMs: Long,
    ): RecordingSnapshot? =
        synchronized(this) {
            val current = mutableState.value
            // Returns null for another session or an ended one, which tells the service timer to
            // stop rescheduling.
            if (current.sessionId != sessionId || !current.isActive) return@synchronized null
            current.copy(elapsedMs = elapsedMs).also { mutableState.value = it }
        }

    internal fun refreshAudioLevel(
        sessionId: Long,
        audioLevel: Float,
    ): RecordingSnapshot? =
        synchronized(this) {
            val current = mutableState.value
            if (current.sessionId != sessionId || current.phase != RecordingPhase.Recording) {
                return@synchronized null
            }
            // Clamps the level to 0..1, so a peak of 32768/32767 is stored as 1.
            current.copy(audioLevel = audioLevel.coerceIn(0f, 1f)).also { mutableState.value = it }
        }

    /**
     * Resets to the idle snapshot only once this session has ended. An active session, or a
     * different one, is left alone.
     */
    @Synchronized
    internal fun acknowledge(sessionId: Long) {
        if (mutableState.value.sessionId == sessionId && !mutableState.value.isActive) {
            mutableState.value = RecordingSnapshot()
        }
    }
}
