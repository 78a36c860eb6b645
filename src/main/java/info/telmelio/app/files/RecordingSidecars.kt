/*
 * Derive paths of text files kept beside an audio file by appending a suffix to its full name, so
 * a.m4a gives a.m4a.txt.
 */
package info.telmelio.app.files

import java.io.File

fun transcriptFileFor(audioFile: File): File =
    File(audioFile.parentFile, "${audioFile.name}.txt")

fun agentResultFileFor(audioFile: File): File =
    File(audioFile.parentFile, "${audioFile.name}.agent.txt")

/**
 * Null when the file is missing, unreadable or blank.
 */
fun readAgentResult(audioFile: File): String? = runCatching {
    agentResultFileFor(audioFile).takeIf(File::exists)?.readText()?.trim()
        ?.takeIf { it.isNotBlank() }
}.getOrNull()

fun defaultTranscriptFileName(audioFile: File): String =
    "${fileNameWithoutAudioExtension(audioFile.name)}_transcript.txt"
