/*
 * Holds the remaining transcription time as a single value, in seconds.
 */
package info.telmelio.app.model

data class ServerTranscriptionUsage(
    val remainingSeconds: Long
)
