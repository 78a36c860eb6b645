/*
 * Pairs a target file name with exported transcript text.
 */
package info.telmelio.app.model

data class TranscriptExport(
    val fileName: String,
    val text: String
)
