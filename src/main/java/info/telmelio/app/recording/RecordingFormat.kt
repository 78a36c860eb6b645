/*
 * Output formats, each with the file extension it uses.
 */
package info.telmelio.app.recording

enum class RecordingFormat(
    val extension: String,
) {
    Wav("wav"),
    M4a("m4a"),
}
