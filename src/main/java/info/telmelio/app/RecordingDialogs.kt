/*
 * Shows the dialogs reached from a recording's row and the confirmation before a large server
 * transcription. The actions dialog holds three flags. While any of them is set it hides itself
 * and shows the matching sub-dialog instead, so only one dialog is on screen at a time.
 * Sub-dialogs keep their edits in local state and pass them to the callbacks only on confirm.
 * Playback, saving and deleting themselves happen in whoever owns the callbacks.
 */
package info.telmelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType

/**
 * Opened by a tap on a recording's row: play or stop, transcribe, rename, type and tags, export
 * and delete. Rename, type and tags, and delete open dialogs of their own in its place: confirming
 * one closes both, cancelling returns here.
 */
@Composable
internal fun RecordingActionsDialog(
    recording: Recording,
    isPlaying: Boolean,
    onPlayToggle: () -> Unit,
    onTranscribe: () -> Unit,
    onRename: (String) -> Unit,
    onOrganize: (RecordingType, String) -> Unit,
    onExportAudio: () -> Unit,
    onExportTranscript: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // At most one of these flags is set at a time, because each is set only from the actions list,
    // and that list is hidden as soon as one flag is true. Clearing the flag brings the list back.
    var renaming by remember { mutableStateOf(false) }
    var organizing by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    if (!renaming && !organizing && !confirmingDelete) AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = Labels.emptyActionsConfirmButton,
        title = { Text(recording.displayName) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The label follows isPlaying, which the caller owns. The dialog stays open after
                // the tap, and the caller's new isPlaying flips the label.
                TextButton(onClick = onPlayToggle) { Text(if (isPlaying) "Остановить" else "Воспроизвести") }
                TextButton(onClick = onTranscribe) { Text("Транскрибировать") }
                // Rename, type and tags, and delete only switch a flag here. Their callbacks run
                // later, from the sub-dialogs.
                TextButton(onClick = { renaming = true }, content = Labels.renameLabel)
                TextButton(onClick = { organizing = true }, content = Labels.typeAndTagsLabel)
                TextButton(onClick = onExportTranscript, content = Labels.exportTranscriptLabel)
                TextButton(onClick = onExportAudio, content = Labels.exportAudioLabel)
                TextButton(onClick = { confirmingDelete = true }, content = Labels.deleteLabel)
                TextButton(onClick = onDismiss, content = Labels.closeActionsLabel)
            }
        },
    )
    if (renaming) {
        // This state is created when the rename dialog enters composition and forgotten when it
        // leaves. Each opening therefore starts from the current display name, and a cancelled
        // edit is discarded. The name goes to onRename exactly as typed, so any trimming or
        // checking is left to the callback.
        var name by remember { mutableStateOf(recording.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(onClick = { onRename(name); onDismiss() }, content = Labels.saveNameLabel)
            },
            dismissButton = { TextButton(onClick = { renaming = false }, content = Labels.cancelRenameLabel) },
            title = Labels.renameTitle,
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = Labels.recordingNameFieldLabel, singleLine = true)
            },
        )
    }
    if (organizing) {
        var type by remember { mutableStateOf(recording.type) }
        // Tags are edited as one comma-separated string; for example ["work", "call"] becomes
        // "work, call". onOrganize receives the raw text and has to split it again.
        var tags by remember { mutableStateOf(recording.tags.joinToString(", ")) }
        AlertDialog(
            onDismissRequest = { organizing = false },
            confirmButton = {
                TextButton(onClick = { onOrganize(type, tags); onDismiss() }, content = Labels.saveTypeAndTagsLabel)
            },
            dismissButton = { TextButton(onClick = { organizing = false }, content = Labels.cancelTypeAndTagsLabel) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // There is one radio row per RecordingType entry. The whole row is the
                    // selectable target, which is why the RadioButton below has no click handler
                    // of its own.
                    RecordingType.entries.forEach { entry ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().selectable(selected = entry == type, onClick = { type = entry }),
                        ) {
                            RadioButton(selected = entry == type, onClick = null)
                            Text(entry.label)
                        }
                    }
                    OutlinedTextField(value = tags, onValueChange = { tags = it }, label = Labels.tagsFieldLabel)
                }
            },
        )
    }
    // Delete asks a second time and names the recording in the body. Only the confirm button
    // reaches onDelete.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = { onDelete(); onDismiss() }, content = Labels.confirmDeleteLabel)
            },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }, content = Labels.cancelDeleteLabel) },
            title = Labels.deleteTitle,
            text = { Text(recording.displayName) },
        )
    }
}

/**
 * Asks the user to confirm sending a recording for transcription, quoting the seconds it needs
 * against the seconds still available. Confirming only calls onConfirm; closing the dialog is left
 * to the caller.
 */
@Composable
internal fun LargeTranscriptionDialog(
    request: LargeTranscriptionRequest,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = Labels.sendLargeTranscriptionLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancelLargeTranscriptionLabel) },
        title = Labels.largeTranscriptionTitle,
        text = {
            Text(
                "«${request.recording.displayName}» займёт ${formatSeconds(request.neededSeconds)} " +
                    "из доступных ${formatSeconds(request.remainingSeconds)}.",
            )
        },
    )
}
