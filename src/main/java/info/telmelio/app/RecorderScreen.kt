/*
 * Draws the main screen from values passed in and sends every user action back through callbacks,
 * holding no state of its own. RecorderScreen filters the recordings once for the current section
 * and once for those with transcripts. It then builds both lists, with a header between them,
 * inside one LazyColumn that fills the height left under the controls. RecordingListItem and
 * TranscriptListItem run row lambdas, built by private functions, against a given composer and
 * change flags. Sizes, durations and dates for the rows are formatted here.
 */
package info.telmelio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import info.telmelio.app.app.AppReleaseInfo
import info.telmelio.app.model.AppSection
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType
import info.telmelio.app.model.ServerConnectionState
import info.telmelio.app.recording.RecordingPhase
import info.telmelio.app.recording.formatElapsed
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The single name through which the button label contents below are referenced.
 */
internal val Labels = `ComposableSingletons$MainActivityKt`

/**
 * The main screen: section buttons, recorder controls, status lines, the recordings list and the
 * transcripts panel. Every value comes in from RecorderApp; every action goes back out through a
 * callback.
 */
@Composable
fun RecorderScreen(
    section: AppSection,
    recordingPhase: RecordingPhase?,
    isRecording: Boolean,
    isPaused: Boolean,
    elapsedMs: Long,
    audioLevel: Float,
    isRecorderBusy: Boolean,
    isTranscriptionActive: Boolean,
    isImporting: Boolean,
    statusMessage: String,
    serverConnection: ServerConnectionState,
    availableUpdate: AppReleaseInfo?,
    recordings: List<Recording>,
    playingPath: String?,
    transcribingPath: String?,
    transcriptionStatus: String,
    onSectionSelected: (AppSection) -> Unit,
    onRecordClick: () -> Unit,
    onTogglePause: () -> Unit,
    onRecordingClick: (Recording) -> Unit,
    onTranscriptClick: (Recording) -> Unit,
    onPromptBuilderClick: (Recording) -> Unit,
    onCancelTranscription: () -> Unit,
    onSettingsClick: () -> Unit,
    onUpdateClick: () -> Unit,
    onImportClick: () -> Unit,
    onServerStatusClick: () -> Unit,
) {
    // A recording belongs to the Planner section exactly when its type is Planner; every other
    // type shows under Recordings. The transcripts list ignores the section and takes any
    // recording whose transcript is not null, even an empty one.
    val sectionRecordings = recordings.filter { it.isInSection(section) }
    val transcripts = recordings.filter { it.transcript != null }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp)) {
            // The selected section is drawn as a filled button and the other as outlined; clicking
            // either one reports its section, including the current one.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (section == AppSection.Recordings) {
                    Button(onClick = { onSectionSelected(AppSection.Recordings) }, content = Labels.selectedRecordingsSectionLabel)
                } else {
                    OutlinedButton(onClick = { onSectionSelected(AppSection.Recordings) }, content = Labels.recordingsSectionLabel)
                }
                if (section == AppSection.Planner) {
                    Button(onClick = { onSectionSelected(AppSection.Planner) }, content = Labels.selectedPlannerSectionLabel)
                } else {
                    OutlinedButton(onClick = { onSectionSelected(AppSection.Planner) }, content = Labels.plannerSectionLabel)
                }
                IconButton(onClick = onSettingsClick, content = Labels.settingsSymbol)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Disabled while the recorder is starting or stopping; the labels and the pause
                // button's presence follow isRecording.
                Button(onClick = onRecordClick, enabled = !isRecorderBusy) {
                    Text(if (isRecording) "Стоп" else "Записать")
                }
                if (isRecording) {
                    OutlinedButton(onClick = onTogglePause, enabled = !isRecorderBusy) {
                        Text(if (isPaused) "Продолжить" else "Пауза")
                    }
                }
                TextButton(onClick = onImportClick, enabled = !isImporting) { Text("Импорт") }
            }
            // The timer and level bar appear for every phase except Idle and a null phase; the
            // level is drawn as progress, where 0 is empty and 1 is full.
            if (recordingPhase != null && recordingPhase != RecordingPhase.Idle) {
                Text(formatElapsed(elapsedMs), style = MaterialTheme.typography.headlineSmall)
                LinearProgressIndicator(progress = { audioLevel }, modifier = Modifier.fillMaxWidth())
            }
            Text(statusMessage, style = MaterialTheme.typography.bodyMedium)
            // Tapping the server line starts a new check through onServerStatusClick.
            Text(
                "Сервер: ${serverConnection.label}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable(onClick = onServerStatusClick),
            )
            // An empty status from RecorderApp hides this line.
            if (transcriptionStatus.isNotBlank()) {
                Text(transcriptionStatus, style = MaterialTheme.typography.bodySmall)
            }
            if (isTranscriptionActive) {
                TextButton(onClick = onCancelTranscription, content = Labels.cancelTranscriptionLabel)
            }
            if (availableUpdate != null) {
                Button(onClick = onUpdateClick, content = Labels.updateAppLabel)
            }
            HorizontalDivider()
            // weight(1f) lets the list take the height left below the controls.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Row keys come from the recording path, so a path may appear only once in this
                // list.
                items(
                    sectionRecordings.size,
                    RecorderScreenItemKey({ it.path }, sectionRecordings),
                    RecorderScreenItemContentType(RecorderScreenItemsDefaultKey, sectionRecordings),
                    @Suppress("UNCHECKED_CAST")
                    (RecorderScreenItemContent(sectionRecordings, playingPath, transcribingPath, onRecordingClick)
                        as @Composable LazyItemScope.(Int) -> Unit),
                )
                // The header is always shown, even when there are no transcripts.
                item {
                    Text(
                        "Транскрипты",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                // Transcript keys add a prefix to the id, which keeps them distinct from the path
                // keys of the first list within the same LazyColumn.
                items(
                    transcripts.size,
                    TranscriptsPanelItemKey({ "transcript-${it.id}" }, transcripts),
                    TranscriptsPanelItemContentType(TranscriptsPanelItemsDefaultKey, transcripts),
                    @Suppress("UNCHECKED_CAST")
                    (TranscriptsPanelItemContent(transcripts, onTranscriptClick, onPromptBuilderClick)
                        as @Composable LazyItemScope.(Int) -> Unit),
                )
            }
        }
    }
}

/**
 * Compares two booleans. For example, a Planner-type recording viewed with section Recordings
 * gives true == false, so it is excluded.
 */
private fun Recording.isInSection(section: AppSection): Boolean =
    (type == RecordingType.Planner) == (section == AppSection.Planner)

/**
 * Called in compiled form from RecorderScreenItemContent: runs the row's composable lambda with
 * the caller's composer.
 */
fun RecordingListItem(
    recording: Recording,
    isCurrentlyPlaying: Boolean,
    isTranscribing: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Invokes the row lambda as a function of the composer and change flags, so its content is
    // emitted into the caller's composition.
    @Suppress("UNCHECKED_CAST")
    (recordingListItemContent(recording, isCurrentlyPlaying, isTranscribing, onClick) as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Marks are joined with spaces and appear only when at least one applies. The supporting line
 * joins type, duration, size and a short date with separators, then appends each tag as #tag.
 */
private fun recordingListItemContent(
    recording: Recording,
    isCurrentlyPlaying: Boolean,
    isTranscribing: Boolean,
    onClick: () -> Unit,
): @Composable () -> Unit = {
    val marks = listOfNotNull(
        "▶ играет".takeIf { isCurrentlyPlaying },
        "⏳ транскрибация".takeIf { isTranscribing },
        "📝".takeIf { recording.transcript != null },
    ).joinToString(" ")
    ListItem(
        headlineContent = {
            Text(recording.displayName, fontWeight = if (isCurrentlyPlaying) FontWeight.Bold else null)
        },
        supportingContent = {
            Text(
                listOf(
                    recording.type.label,
                    formatElapsed(recording.durationMs),
                    formatSize(recording.sizeBytes),
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(recording.lastModified)),
                ).joinToString(" · ") + recording.tags.joinToString("") { " #$it" },
            )
        },
        trailingContent = if (marks.isNotEmpty()) ({ Text(marks) }) else null,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}

/**
 * Below 1,048,576 bytes the size is rounded up to whole KB: 1 byte gives 1 КБ, 1025 bytes gives 2
 * КБ and 0 gives 0 КБ. From 1,048,576 bytes on it shows one decimal in МБ with a dot, so 1,572,864
 * gives 1.5 МБ.
 */
private fun formatSize(bytes: Long): String =
    if (bytes >= 1024L * 1024L) String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0))
    else "${(bytes + 1023) / 1024} КБ"

/**
 * Called in compiled form from TranscriptsPanelItemContent, like RecordingListItem.
 */
fun TranscriptListItem(
    recording: Recording,
    onClick: () -> Unit,
    onPromptBuilderClick: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Uses the same direct invocation as RecordingListItem.
    @Suppress("UNCHECKED_CAST")
    (transcriptListItemContent(recording, onClick, onPromptBuilderClick) as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Tapping the row opens the transcript, while the trailing button opens the prompt builder; the
 * preview is limited to two lines.
 */
private fun transcriptListItemContent(
    recording: Recording,
    onClick: () -> Unit,
    onPromptBuilderClick: () -> Unit,
): @Composable () -> Unit = {
    ListItem(
        headlineContent = { Text(recording.displayName) },
        supportingContent = { Text(recording.transcript.orEmpty(), maxLines = 2) },
        trailingContent = { TextButton(onClick = onPromptBuilderClick, content = Labels.promptLabel) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
