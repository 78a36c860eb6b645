/*
 * Wraps a recording error together with the partial file that was saved, if any.
 */
package info.telmelio.app.recording

import java.io.File

internal class AudioRecorderFailure(
    message: String,
    cause: Throwable,
    val partialFile: File?,
) : Exception(message, cause)
