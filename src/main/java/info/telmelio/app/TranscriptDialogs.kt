/*
 * Holds the transcript editor, the AI processing dialog and the prompt builder, plus the plain
 * functions that check and assemble a prompt. TranscriptDialog edits text held in a caller-owned
 * MutableState and hands the AI step to the caller through onAiTask. AiProcessingDialog runs one
 * chat request at a time on the IO dispatcher and passes each successful answer to onResult.
 * PromptBuilderDialog writes its inputs and its output into caller-owned state, and rebuilds the
 * prompt through promptBuilderError and buildPrompt whenever an input changes.
 */
package info.telmelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import info.telmelio.app.model.Recording
import info.telmelio.app.network.RequestCancellation
import info.telmelio.app.network.classifyNetworkFailure
import info.telmelio.app.network.requestChatCompletion
import info.telmelio.app.security.OPENAI_API_KEY_PREF
import info.telmelio.app.security.getSecretString
import info.telmelio.app.security.openAiPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the upper bound of the prompt size field: promptBuilderError rejects larger values, and
 * buildPrompt cuts its output to the size chosen.
 */
internal const val PROMPT_MAX_LENGTH = 1000
/**
 * Limit on the key task's length, counted on the raw text before trimming.
 */
internal const val PROMPT_TASK_MAX_LENGTH = 200

/**
 * Preset tasks that the AI dialog's buttons copy into its task field. requestChatCompletion sends
 * whatever task is in the field as the system message.
 */
internal const val SUMMARY_TASK = "Составь краткое резюме транскрипции: главные мысли и решения."
internal const val TRANSLATION_TASK = "Переведи текст транскрипции на английский язык."
internal const val NOTE_TASK = "Составь заметку с напоминанием: что сделать и к какому сроку."

/**
 * The primary transcript for editing and saving, the kept AI result with "use", export as .txt and
 * the way to the AI processing.
 */
@Composable
internal fun TranscriptDialog(
    recording: Recording,
    aiResult: String?,
    editText: MutableState<String>,
    onSave: () -> Unit,
    onExport: () -> Unit,
    onAiTask: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Lets the user hide the AI result panel. The flag is remembered only while this dialog stays
    // composed, so the panel shows again the next time the dialog opens.
    var showAiResult by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = Labels.emptyTranscriptConfirmButton,
        title = { Text(recording.displayName) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Edits go straight into the caller's state; nothing is stored until onSave is
                // called.
                OutlinedTextField(
                    value = editText.value,
                    onValueChange = { editText.value = it },
                    label = Labels.primaryTranscriptFieldLabel,
                )
                Row {
                    TextButton(onClick = onAiTask, content = Labels.aiTaskLabel)
                    TextButton(onClick = onExport, content = Labels.txtFileLabel)
                }
                Row {
                    TextButton(onClick = onDismiss, content = Labels.closeTranscriptLabel)
                    TextButton(onClick = onSave, content = Labels.saveTranscriptLabel)
                }
                if (aiResult != null && showAiResult) {
                    Labels.aiResultHeading()
                    Text(aiResult, style = MaterialTheme.typography.bodySmall)
                    Row {
                        // Replaces the whole edit text with the AI result. The text still has to
                        // be saved with the save button before it is stored.
                        TextButton(onClick = { editText.value = aiResult }, content = Labels.useAiResultLabel)
                        TextButton(onClick = { showAiResult = false }, content = Labels.closeAiResultLabel)
                    }
                }
            }
        },
    )
}

/**
 * Summary, translation or note and reminder fill the task; run sends the transcript and the task
 * to OpenAI with the saved key. The result is kept and can go to the calendar.
 */
@Composable
internal fun AiProcessingDialog(
    recording: Recording,
    transcript: String,
    onResult: (String) -> Unit,
    onOpenCalendar: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var task by remember { mutableStateOf("") }
    // Starts from the recording's saved AI result, so an earlier answer stays visible. An empty
    // string hides the result field.
    var result by remember { mutableStateOf(recording.aiResult.orEmpty()) }
    var message by remember { mutableStateOf("") }
    // Non-null while a request is in flight. While it is set, the run button is disabled and the
    // dismiss button cancels the request instead of closing the dialog.
    var running by remember { mutableStateOf<RequestCancellation?>(null) }
    fun run() {
        val apiKey = context.openAiPreferences().getSecretString(OPENAI_API_KEY_PREF)
        // The checks run in this order and only the first one that fails is shown; for example, a
        // blank task with no key reports the empty task. The key is read from storage on every
        // run, so a key saved in settings in the meantime is picked up.
        message = when {
            task.isBlank() -> "Задание для ИИ пустое"
            apiKey.isBlank() -> "Сохраните OpenAI API key в настройках"
            transcript.isBlank() -> "У записи нет транскрипции"
            else -> "Выполняю задание"
        }
        // Repeats the three checks, because the when above only chooses the message.
        if (task.isBlank() || apiKey.isBlank() || transcript.isBlank()) return
        val cancellation = RequestCancellation()
        running = cancellation
        scope.launch {
            val answer = withContext(Dispatchers.IO) {
                // runCatching turns any thrown failure, a cancellation included, into a Result.
                // That is why errors reach onFailure below and are not thrown into the scope.
                runCatching { requestChatCompletion(apiKey, task.trim(), transcript, cancellation) }
            }
            // Cleared before the outcome is handled, so the run button comes back after success,
            // failure or cancellation alike.
            running = null
            answer.onSuccess {
                result = it
                message = "Готово"
                // onResult receives every successful answer; whether the answer is kept is up to
                // the caller.
                onResult(it)
            }.onFailure { message = classifyNetworkFailure(it).message.orEmpty() }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = ::run, enabled = running == null) { Text(if (running == null) "Выполнить" else "Выполняется…") }
        },
        dismissButton = {
            TextButton(onClick = { running?.cancel() ?: onDismiss() }, content = Labels.cancelAiProcessingLabel)
        },
        title = Labels.aiProcessingTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                TextButton(onClick = { task = SUMMARY_TASK }, content = Labels.summaryTaskLabel)
                TextButton(onClick = { task = TRANSLATION_TASK }, content = Labels.translationTaskLabel)
                TextButton(onClick = { task = NOTE_TASK }, content = Labels.noteTaskLabel)
                OutlinedTextField(value = task, onValueChange = { task = it }, label = Labels.aiTaskFieldLabel)
                if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
                if (result.isNotBlank()) {
                    OutlinedTextField(value = result, onValueChange = {}, readOnly = true, label = Labels.aiResultFieldLabel)
                    // Passes the result text, exactly as shown, to onOpenCalendar.
                    TextButton(onClick = { onOpenCalendar(result) }, content = Labels.openCalendarLabel)
                }
            }
        },
    )
}

/**
 * Builds a prompt of at most the given size from the key task, the points and the transcript.
 */
@Composable
internal fun PromptBuilderDialog(
    recording: Recording,
    points: SnapshotStateList<String>,
    lengthText: MutableState<String>,
    task: MutableState<String>,
    result: MutableState<String>,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    var point by remember { mutableStateOf("") }
    // Computed again on every recomposition from the current inputs. It controls both the result
    // and the red error text.
    val error = promptBuilderError(lengthText.value, task.value)
    // points.toList() makes a copy, so adding a point changes the key and restarts the effect even
    // though the list object stays the same. When the inputs are invalid the result is emptied,
    // and that also disables Save.
    LaunchedEffect(lengthText.value, task.value, points.toList(), error) {
        result.value = if (error == null) {
            // toInt cannot fail here, because a null error means the trimmed size parsed and lies
            // within the range.
            buildPrompt(lengthText.value.trim().toInt(), task.value, points, recording.transcript.orEmpty())
        } else {
            ""
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave, enabled = result.value.isNotBlank(), content = Labels.savePromptResultLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.closePromptBuilderLabel) },
        title = Labels.promptBuilderTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = lengthText.value, onValueChange = { lengthText.value = it }, label = Labels.promptSizeFieldLabel, singleLine = true)
                OutlinedTextField(value = task.value, onValueChange = { task.value = it }, label = Labels.keyTaskFieldLabel)
                points.forEachIndexed { index, text -> Text("${index + 1}. $text") }
                OutlinedTextField(value = point, onValueChange = { point = it }, singleLine = true)
                // A blank entry adds nothing. The field is cleared either way, and a point is
                // stored trimmed.
                TextButton(
                    onClick = {
                        if (point.isNotBlank()) points.add(point.trim())
                        point = ""
                    },
                    content = Labels.addPointLabel,
                )
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                OutlinedTextField(value = result.value, onValueChange = {}, readOnly = true, label = Labels.readyPromptFieldLabel)
            }
        },
    )
}

/** Null when the size is a number from 1 to PROMPT_MAX_LENGTH and the task fits its limit. */
internal fun promptBuilderError(lengthText: String, task: String): String? = when {
    // The checks run in order: size first, then task length, then a blank task. The size is
    // trimmed, so " 300 " passes, while "0" or "abc" fails.
    lengthText.trim().toIntOrNull()?.takeIf { it in 1..PROMPT_MAX_LENGTH } == null ->
        "Объем промта: число от 1 до $PROMPT_MAX_LENGTH"
    // Length counts the untrimmed text, so 201 spaces report the length error rather than the
    // blank-task error.
    task.length > PROMPT_TASK_MAX_LENGTH -> "Ключевая задача: не больше $PROMPT_TASK_MAX_LENGTH знаков"
    task.isBlank() -> "Введите ключевую задачу"
    else -> null
}

/**
 * The limit is applied to the whole text, so the transcript is cut first, and a small size can cut
 * the header too. With maxLength 10 and task "Итог", "Задача: " takes 8 characters and the result
 * is "Задача: Ит".
 */
internal fun buildPrompt(maxLength: Int, task: String, points: List<String>, transcript: String): String =
    buildString {
        append("Задача: ").append(task.trim()).append('\n')
        if (points.isNotEmpty()) {
            append("Пункты:\n")
            // Points are written as they were given; the dialog trims them when they are added.
            points.forEach { append("- ").append(it).append('\n') }
        }
        append("Транскрипт:\n").append(transcript)
    }.take(maxLength)
