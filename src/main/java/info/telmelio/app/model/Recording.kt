package info.telmelio.app.model

/**
 * One catalog row: transcript comes from the transcripts table, aiResult from the agent sidecar.
 */
data class Recording(
    val id: Long,
    val path: String,
    val displayName: String,
    val type: RecordingType,
    val tags: List<String>,
    val lastModified: Long,
    val sizeBytes: Long,
    val durationMs: Long,
    val transcript: String?,
    val aiResult: String? = null,
)
