/*
 * Hosts the top-level Compose state of the recorder and connects user actions to the recorder and
 * transcription view models, the audio player, activity launchers and the server. State lives in
 * remembered holders inside RecorderApp. RecorderScreen and the dialogs receive values and report
 * actions through callbacks that write back into those holders. A transcription passes through a
 * quota check in requestTranscription, then an optional confirmation dialog for long recordings,
 * then enqueueTranscription. Effects react to recording-session and transcription-job phases, show
 * a message and acknowledge the session or job. On first composition, secret preferences are
 * migrated off the main thread before the catalog loads and the server is checked.
 */
package info.telmelio.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import info.telmelio.app.app.UpdateCheckState
import info.telmelio.app.app.installedAppVersion
import info.telmelio.app.files.defaultTranscriptFileName
import info.telmelio.app.files.suggestedAudioExportFileName
import info.telmelio.app.media.mimeTypeForAudioFile
import info.telmelio.app.model.AppSection
import info.telmelio.app.model.Recording
import info.telmelio.app.model.ServerConnectionNotChecked
import info.telmelio.app.model.ServerConnectionState
import info.telmelio.app.model.ServerConnectionStatus
import info.telmelio.app.model.TranscriptExport
import info.telmelio.app.model.checkingServerConnection
import info.telmelio.app.model.offlineServerConnection
import info.telmelio.app.network.NetworkFailureKind
import info.telmelio.app.network.RequestCancellation
import info.telmelio.app.network.TranscriptionJobPhase
import info.telmelio.app.network.TranscriptionQueueViewModel
import info.telmelio.app.network.classifyNetworkFailure
import info.telmelio.app.network.fetchServerHealth
import info.telmelio.app.network.fetchTranscriptionUsage
import info.telmelio.app.network.uploadForTranscription
import info.telmelio.app.playback.AudioPlayer
import info.telmelio.app.quota.audioSecondsForQuota
import info.telmelio.app.recording.RecordingCompletionStore
import info.telmelio.app.recording.RecordingPhase
import info.telmelio.app.recording.RecordingSessionStore
import info.telmelio.app.recording.RecordingSnapshot
import info.telmelio.app.security.OPENAI_API_KEY_PREF
import info.telmelio.app.security.SERVER_ACCESS_TOKEN_PREF
import info.telmelio.app.security.getSecretString
import info.telmelio.app.security.getServerUrl
import info.telmelio.app.security.migrateSecretPreference
import info.telmelio.app.security.openAiPreferences
import info.telmelio.app.ui.RecorderViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recordings at least this long ask for confirmation before they are sent for transcription. */
internal const val LARGE_TRANSCRIPTION_MS = 30L * 60L * 1000L

/** A transcription waiting for the large-transcription dialog's answer. */
internal data class LargeTranscriptionRequest(
    val recording: Recording,
    val neededSeconds: Long,
    val remainingSeconds: Long,
)

/**
 * The app: owns every state holder of the main screen and its dialogs, and wires them to the
 * recorder, the catalog, the player and the transcription queue.
 */
@Composable
fun RecorderApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The application comes from the creation extras, not from the process-wide default factory.
    val recorderViewModel: RecorderViewModel = viewModel { RecorderViewModel(this[APPLICATION_KEY]!!) }
    val transcriptionViewModel: TranscriptionQueueViewModel = viewModel()
    /**
     * Kept as a State object rather than a delegated value, so togglePause can read the phase
     * current at click time instead of the value from this composition.
     */
    val recordingSnapshot: State<RecordingSnapshot?> = recorderViewModel.recordingState.collectAsState()
    val recordings by recorderViewModel.recordings.collectAsState()
    val transcriptionJob by transcriptionViewModel.state.collectAsState()
    /**
     * The current tab; startRecording receives it, so a new recording is filed under the section
     * shown when recording started.
     */
    var section by remember { mutableStateOf(AppSection.Recordings) }
    /**
     * Starts with a default snapshot's message. Every status line goes through showMessage, which
     * replaces the value, so the newest message wins.
     */
    val statusMessage = remember { mutableStateOf(RecordingSnapshot().message) }
    var serverConnection by remember { mutableStateOf(ServerConnectionNotChecked) }
    /**
     * checkServer invalidates this before each request and passes the generation captured then to
     * complete, so an earlier request's result can be told apart from a later one.
     */
    var updateCheck by remember { mutableStateOf(UpdateCheckState()) }
    var importing by remember { mutableStateOf(false) }
    /**
     * The path the player is on, or null. List rows and the actions dialog compare against it, and
     * the player's completion callback resets it.
     */
    var playingPath by remember { mutableStateOf<String?>(null) }
    var actionsTarget by remember { mutableStateOf<Recording?>(null) }
    /**
     * exportTarget and transcriptExport hold what a save-file picker is exporting between launch
     * and result; the result callbacks read them and clear them.
     */
    var exportTarget by remember { mutableStateOf<Recording?>(null) }
    var transcriptExport by remember { mutableStateOf<TranscriptExport?>(null) }
    /**
     * Non-null while the confirmation dialog for a long recording is showing.
     */
    var largeTranscription by remember { mutableStateOf<LargeTranscriptionRequest?>(null) }
    /**
     * The path of a planner recording being added to the catalog. Once that path appears in
     * recordings, an effect starts its transcription request and clears it.
     */
    var pendingPlannerPath by remember { mutableStateOf<String?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    var aiTarget by remember { mutableStateOf<Recording?>(null) }
    /**
     * The transcript and prompt-builder holders are plain MutableState objects rather than
     * delegated vars, so helper functions and dialogs can receive them and write into them.
     */
    val selectedTranscript = remember { mutableStateOf<Recording?>(null) }
    val transcriptEditText = remember { mutableStateOf("") }
    val promptBuilderPoints = remember { mutableStateListOf<String>() }
    val promptBuilderTarget = remember { mutableStateOf<Recording?>(null) }
    val promptBuilderLengthText = remember { mutableStateOf("") }
    val promptBuilderTask = remember { mutableStateOf("") }
    val promptBuilderResult = remember { mutableStateOf("") }
    val showMessage: (String) -> Unit = { statusMessage.value = it }

    /**
     * One player for the whole composition; the DisposableEffect keyed on it passes it to
     * RecorderAppOnDispose when the composable leaves.
     */
    val player = remember { AudioPlayer() }
    DisposableEffect(player) { RecorderAppOnDispose(player) }

    /**
     * Keyed on the view model, so the callback is rebuilt only if the view model changes; it
     * receives the snapshot State itself, not a copied value.
     */
    val togglePause = remember(recorderViewModel) { RecorderAppToggleRecordingPauseRef(recorderViewModel, recordingSnapshot) }
    val cancelTranscription = remember(transcriptionViewModel) {
        RecorderAppCancelTranscriptionRef(transcriptionViewModel, statusMessage)
    }
    /**
     * Remembered without keys because the holders it captures are themselves remembered for the
     * whole composition.
     */
    val openTranscript = remember { RecorderAppOpenTranscriptRef(selectedTranscript, transcriptEditText) }
    val openPromptBuilder = remember {
        RecorderAppOpenPromptBuilderRef(
            promptBuilderPoints, promptBuilderTarget, promptBuilderLengthText, promptBuilderTask, promptBuilderResult,
        )
    }

    /**
     * Marks the server as being checked, then queries its health on the IO dispatcher and applies
     * the result in the composition's scope. It runs on first launch, from the status line and
     * from settings. Calls may overlap, and each result carries the generation captured before its
     * request.
     */
    fun checkServer() {
        val serverUrl = context.openAiPreferences().getServerUrl()
        updateCheck = updateCheck.invalidate()
        val generation = updateCheck.generation
        serverConnection = checkingServerConnection(serverUrl)
        scope.launch {
            val result = withContext(Dispatchers.IO) { checkServerHealth(context, serverUrl) }
            serverConnection = result.connection
            updateCheck = updateCheck.complete(generation, context.installedAppVersion(), serverUrl, result.release)
        }
    }

    /**
     * Reads the server URL and token at enqueue time and captures them in the upload operation, so
     * changing the settings later does not alter a job already queued. On success, the text is
     * passed to storeTranscript.
     */
    fun enqueueTranscription(recording: Recording) {
        val preferences = context.openAiPreferences()
        val serverUrl = preferences.getServerUrl()
        val token = preferences.getSecretString(SERVER_ACCESS_TOKEN_PREF)
        val audioFile = File(recording.path)
        val accepted = transcriptionViewModel.enqueue(
            recording,
            operation = { cancellation ->
                uploadForTranscription(
                    serverUrl, token, audioFile, audioFile.mimeTypeForAudioFile(), recording.durationMs, cancellation,
                )
            },
            onCompleted = { text -> recorderViewModel.storeTranscript(recording, text) },
        )
        // enqueue returns false when the recording is already queued, and the message reports
        // which case happened.
        showMessage(if (accepted) "Транскрибация поставлена в очередь" else "Эта запись уже в очереди")
    }

    /**
     * Fetches the remaining quota first; on a failure it shows the classified network message and
     * stops. Otherwise it compares the seconds needed with the seconds remaining: too few shows
     * both values, a recording of 30 minutes or more opens the confirmation dialog, and a shorter
     * one is queued at once.
     */
    fun requestTranscription(recording: Recording) {
        val preferences = context.openAiPreferences()
        val serverUrl = preferences.getServerUrl()
        val token = preferences.getSecretString(SERVER_ACCESS_TOKEN_PREF)
        showMessage("Проверяю доступные минуты")
        scope.launch {
            val usage = withContext(Dispatchers.IO) {
                runCatching { fetchTranscriptionUsage(serverUrl, token, RequestCancellation()) }
            }.getOrElse { return@launch showMessage(classifyNetworkFailure(it).message.orEmpty()) }
            // The quota cost in seconds is derived from the duration; the same number goes into
            // the dialog request.
            val needed = audioSecondsForQuota(recording.durationMs)
            when {
                // Checked before the length rule, so a long recording that exceeds the quota never
                // reaches the dialog. For example, needed 125 and remaining 60 shows 2 мин 5 с
                // against 1 мин 0 с.
                needed > usage.remainingSeconds -> showMessage(
                    "Недостаточно минут: нужно ${formatSeconds(needed)}, доступно ${formatSeconds(usage.remainingSeconds)}",
                )
                // LARGE_TRANSCRIPTION_MS is 1,800,000 ms, so a recording of exactly 30:00 already
                // asks for confirmation.
                recording.durationMs >= LARGE_TRANSCRIPTION_MS ->
                    largeTranscription = LargeTranscriptionRequest(recording, needed, usage.remainingSeconds)
                else -> enqueueTranscription(recording)
            }
        }
    }

    /**
     * consumePlanner returns null when nothing is waiting, which makes this a no-op on those
     * resumes. The path is stored before addRecording, so the effect on recordings can match it
     * once the catalog holds the file.
     */
    fun takePlannerRecording() {
        val file = RecordingCompletionStore.consumePlanner(context) ?: return
        pendingPlannerPath = file.absolutePath
        recorderViewModel.addRecording(file, AppSection.Planner, showMessage)
    }

    /**
     * Recording starts only when microphone access is granted; a refused notification permission
     * does not block it.
     */
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) {
            // Uses the section that is current when the result arrives.
            recorderViewModel.startRecording(section)
        } else {
            showMessage("Нет доступа к микрофону: запись невозможна")
        }
    }
    /**
     * A null uri means the picker was closed, and importing stays false. Otherwise the flag is
     * cleared in the import callback together with its message.
     */
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            importing = true
            recorderViewModel.importAudio(uri) { importing = false; showMessage(it) }
        }
    }
    /**
     * The target is read and cleared before the uri is checked, so a cancelled picker also drops
     * it.
     */
    val audioExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/*")) { uri ->
        val recording = exportTarget
        exportTarget = null
        if (uri != null && recording != null) recorderViewModel.exportAudio(recording, uri, showMessage)
    }
    /**
     * Uses the same read-then-clear pattern for the transcript waiting to be saved.
     */
    val transcriptExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val export = transcriptExport
        transcriptExport = null
        if (uri != null && export != null) recorderViewModel.exportTranscript(export, uri, showMessage)
    }
    /**
     * Called from the actions dialog with the stored transcript and from the transcript dialog
     * with the edited text. Null or blank text shows a message instead. The export is stored
     * before launch because the launcher's result carries only the uri.
     */
    val exportTranscript: (Recording, String?) -> Unit = { recording, text ->
        if (text.isNullOrBlank()) {
            showMessage("У записи нет транскрипции")
        } else {
            val export = TranscriptExport(defaultTranscriptFileName(File(recording.path)), text)
            transcriptExport = export
            transcriptExportLauncher.launch(export.fileName)
        }
    }

    /**
     * Runs once. Secret preferences are migrated on IO before the catalog loads and before the
     * server check reads the token, so both see migrated values.
     */
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            context.openAiPreferences().apply {
                migrateSecretPreference(OPENAI_API_KEY_PREF)
                migrateSecretPreference(SERVER_ACCESS_TOKEN_PREF)
            }
        }
        recorderViewModel.loadCatalog(showMessage)
        checkServer()
    }
    /**
     * Each return to the foreground picks up a planner recording that completed while the app was
     * away.
     */
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { takePlannerRecording() }

    /**
     * A null snapshot falls back to a default RecordingSnapshot, so the screen always has values
     * to draw.
     */
    val snapshot = recordingSnapshot.value ?: RecordingSnapshot()
    /**
     * Keyed on the session and the phase, so this runs once for each phase of each session. A
     * finished session is added to the catalog and then acknowledged. Planner completions go
     * through the completion store, others use outputPath directly, and a failed session is added
     * only when a partial file was saved.
     */
    LaunchedEffect(snapshot.sessionId, snapshot.phase) {
        if (snapshot.phase == RecordingPhase.Idle) return@LaunchedEffect
        showMessage(snapshot.message)
        val savedFile = snapshot.outputPath?.let(::File)
        when (snapshot.phase) {
            RecordingPhase.Completed, RecordingPhase.Failed -> {
                // A failed planner session falls to the else branch and is added like any other
                // session when a partial file exists.
                if (snapshot.section == AppSection.Planner && snapshot.phase == RecordingPhase.Completed) {
                    takePlannerRecording()
                } else if (savedFile != null && (snapshot.phase == RecordingPhase.Completed || snapshot.partialFileSaved)) {
                    recorderViewModel.addRecording(savedFile, snapshot.section) { showMessage("${snapshot.message}. $it") }
                }
                // Acknowledged for both outcomes, even when no file was added.
                RecordingSessionStore.acknowledge(snapshot.sessionId)
            }
            else -> Unit
        }
    }
    /**
     * Clearing the pending path before requesting means each planner recording triggers exactly
     * one transcription request, even as recordings keeps changing.
     */
    LaunchedEffect(recordings, pendingPlannerPath) {
        val recording = recordings.firstOrNull { it.path == pendingPlannerPath } ?: return@LaunchedEffect
        pendingPlannerPath = null
        requestTranscription(recording)
    }
    /**
     * Only terminal phases act. A completion reloads the catalog so the stored transcript shows.
     * Each terminal phase shows a message and is acknowledged, while other phases return before
     * reaching acknowledge.
     */
    LaunchedEffect(transcriptionJob.id, transcriptionJob.phase) {
        val job = transcriptionJob
        when (job.phase) {
            TranscriptionJobPhase.Completed -> {
                recorderViewModel.reload()
                showMessage("Транскрибация готова: ${job.recording?.displayName}")
            }
            TranscriptionJobPhase.Failed -> showMessage("Транскрибация не удалась: ${job.error}")
            TranscriptionJobPhase.Cancelled -> showMessage("Транскрибация отменена")
            else -> return@LaunchedEffect
        }
        transcriptionViewModel.acknowledge(job.id)
    }

    /**
     * The record button lambda captures this value from the current composition, so a click acts
     * on the state last drawn.
     */
    val isRecording = snapshot.isActive
    /**
     * The arguments are positional and must follow RecorderScreen's parameter order. The busy flag
     * covers Starting and Stopping, and transcribingPath is passed only while a job is active.
     */
    RecorderScreen(
        section,
        snapshot.phase,
        isRecording,
        snapshot.isPaused,
        snapshot.elapsedMs,
        snapshot.audioLevel,
        snapshot.phase == RecordingPhase.Starting || snapshot.phase == RecordingPhase.Stopping,
        transcriptionJob.isActive,
        importing,
        statusMessage.value,
        serverConnection,
        updateCheck.availableUpdate,
        recordings,
        playingPath,
        transcriptionJob.recording?.path?.takeIf { transcriptionJob.isActive },
        transcriptionStatus(transcriptionJob.phase, transcriptionJob.attempt, transcriptionJob.error, transcriptionJob.recording),
        { section = it },
        {
            // Stops if recording. Otherwise it starts when every permission is granted, or asks
            // for the permissions and lets the permission result start recording.
            when {
                isRecording -> recorderViewModel.stopRecording()
                hasRecordingPermissions(context) -> recorderViewModel.startRecording(section)
                else -> permissionLauncher.launch(recordingPermissions())
            }
        },
        togglePause,
        { actionsTarget = it },
        openTranscript,
        openPromptBuilder,
        cancelTranscription,
        { settingsOpen = true },
        { updateCheck.availableUpdate?.let { openLink(context, it.updateUrl, showMessage) } },
        { importLauncher.launch("audio/*") },
        { checkServer() },
    )

    /**
     * The dialog stays open after every action except transcribe and dismiss.
     */
    actionsTarget?.let { recording ->
        RecordingActionsDialog(
            recording = recording,
            isPlaying = playingPath == recording.path,
            onPlayToggle = {
                if (playingPath == recording.path) {
                    player.stop()
                    playingPath = null
                } else {
                    // playingPath is set only after play returns, so if play throws it stays unset
                    // and the error is shown instead; the completion callback clears it when
                    // playback ends.
                    runCatching {
                        player.play(File(recording.path)) { playingPath = null }
                        playingPath = recording.path
                    }.onFailure { showMessage("Не удалось воспроизвести: ${it.message}") }
                }
            },
            onTranscribe = {
                actionsTarget = null
                requestTranscription(recording)
            },
            onRename = { name -> recorderViewModel.rename(recording, name, showMessage) },
            onOrganize = { type, tags -> recorderViewModel.organize(recording, type, tags, showMessage) },
            onExportAudio = {
                exportTarget = recording
                audioExportLauncher.launch(suggestedAudioExportFileName(recording))
            },
            onExportTranscript = { exportTranscript(recording, recording.transcript) },
            onDelete = {
                if (playingPath == recording.path) {
                    // Playback is stopped first when the recording being deleted is the one
                    // playing.
                    player.stop()
                    playingPath = null
                }
                recorderViewModel.delete(recording, showMessage)
            },
            onDismiss = { actionsTarget = null },
        )
    }
    /**
     * Confirming clears the request before queueing, which closes the dialog; dismissing drops the
     * request without queueing.
     */
    largeTranscription?.let { request ->
        LargeTranscriptionDialog(
            request = request,
            onConfirm = {
                largeTranscription = null
                enqueueTranscription(request.recording)
            },
            onDismiss = { largeTranscription = null },
        )
    }
    if (settingsOpen) {
        SettingsDialog(
            serverConnection = serverConnection,
            onCheckServer = { checkServer() },
            onMessage = showMessage,
            onDismiss = { settingsOpen = false },
        )
    }
    /**
     * aiResult is looked up by path in the current catalog, so a result saved while the dialog is
     * open appears; if the path is not found, the opened copy's result is used.
     */
    selectedTranscript.value?.let { recording ->
        TranscriptDialog(
            recording = recording,
            aiResult = recordings.firstOrNull { it.path == recording.path }?.aiResult ?: recording.aiResult,
            editText = transcriptEditText,
            onSave = { recorderViewModel.saveTranscript(recording, transcriptEditText.value, showMessage) },
            onExport = { exportTranscript(recording, transcriptEditText.value) },
            onAiTask = { aiTarget = recording },
            onDismiss = { selectedTranscript.value = null },
        )
    }
    /**
     * When the transcript dialog is open on the same recording, the edited text is used, so
     * unsaved edits reach AI processing; otherwise the stored transcript, or empty text, is used.
     */
    aiTarget?.let { recording ->
        AiProcessingDialog(
            recording = recording,
            transcript = if (selectedTranscript.value?.path == recording.path) transcriptEditText.value else recording.transcript.orEmpty(),
            onResult = { result -> recorderViewModel.saveAgentResult(recording, result, showMessage) },
            onOpenCalendar = { result -> openCalendar(context, recording, result, showMessage) },
            onDismiss = { aiTarget = null },
        )
    }
    /**
     * Shown while promptBuilderTarget is set. The dialog writes the shared holders directly, and
     * saving stores the built result as the recording's agent result.
     */
    promptBuilderTarget.value?.let { recording ->
        PromptBuilderDialog(
            recording = recording,
            points = promptBuilderPoints,
            lengthText = promptBuilderLengthText,
            task = promptBuilderTask,
            result = promptBuilderResult,
            onSave = { recorderViewModel.saveAgentResult(recording, promptBuilderResult.value, showMessage) },
            onDismiss = { promptBuilderTarget.value = null },
        )
    }
}

/**
 * Requests cancellation and sets an interim status right away; the final cancelled message comes
 * from the job-phase effect.
 */
internal fun recorderAppCancelTranscription(
    transcriptionViewModel: TranscriptionQueueViewModel,
    statusMessage: MutableState<String>,
) {
    transcriptionViewModel.cancelActive()
    statusMessage.value = "Отменяю транскрибацию"
}

/**
 * Resets every field before setting the target, because setting the target is what shows the
 * dialog. The length field starts as the text of PROMPT_MAX_LENGTH.
 */
internal fun recorderAppOpenPromptBuilder(
    promptBuilderPoints: SnapshotStateList<String>,
    promptBuilderTarget: MutableState<Recording?>,
    promptBuilderLengthText: MutableState<String>,
    promptBuilderTask: MutableState<String>,
    promptBuilderResult: MutableState<String>,
    recording: Recording,
) {
    promptBuilderPoints.clear()
    promptBuilderLengthText.value = PROMPT_MAX_LENGTH.toString()
    promptBuilderTask.value = ""
    promptBuilderResult.value = ""
    promptBuilderTarget.value = recording
}

/**
 * The text is filled before the recording is selected, so the dialog opens with the stored
 * transcript, or empty text when that is null.
 */
internal fun recorderAppOpenTranscript(
    selectedTranscript: MutableState<Recording?>,
    transcriptEditText: MutableState<String>,
    recording: Recording,
) {
    transcriptEditText.value = recording.transcript.orEmpty()
    selectedTranscript.value = recording
}

/**
 * Acts only in the Recording and Paused phases; any other phase, or a null snapshot, is ignored.
 */
internal fun recorderAppToggleRecordingPause(
    recorderViewModel: RecorderViewModel,
    recordingSnapshot: State<RecordingSnapshot?>,
) {
    when (recordingSnapshot.value?.phase) {
        RecordingPhase.Recording -> recorderViewModel.pauseRecording()
        RecordingPhase.Paused -> recorderViewModel.resumeRecording()
        else -> Unit
    }
}

/**
 * Asks the server whether it is up and takes the saved token: Connected, NeedsSetup when the token
 * is missing or refused, offline on any other failure.
 */
internal fun checkServerHealth(context: Context, serverUrl: String): ServerHealthResult {
    // The token is read here rather than passed in; checkServer calls this inside its IO context.
    val token = context.openAiPreferences().getSecretString(SERVER_ACCESS_TOKEN_PREF)
    val needsSetup = ServerConnectionState(
        ServerConnectionStatus.NeedsSetup,
        "нужен токен",
        serverUrl,
        "Сохраните токен сервера в настройках",
    )
    return try {
        val health = fetchServerHealth(serverUrl, token, RequestCancellation())
        val connection = if (health.tokenAccepted) {
            ServerConnectionState(ServerConnectionStatus.Connected, "подключен", serverUrl, "Сервер подключен")
        } else {
            needsSetup
        }
        ServerHealthResult(connection, health.release)
    } catch (error: Exception) {
        // Unauthorized maps to the same needs-setup state as a refused token. Every other failure
        // becomes an offline state built from the classified failure, with no release info.
        val failure = classifyNetworkFailure(error)
        ServerHealthResult(
            if (failure.kind == NetworkFailureKind.Unauthorized) needsSetup else offlineServerConnection(serverUrl, failure),
            null,
        )
    }
}

/**
 * Status text while a job is queued, uploading or retrying. Any other phase gives an empty string,
 * which RecorderScreen hides.
 */
private fun transcriptionStatus(
    phase: TranscriptionJobPhase,
    attempt: Int,
    error: String?,
    recording: Recording?,
): String = when (phase) {
    TranscriptionJobPhase.Queued -> "Транскрибация в очереди: ${recording?.displayName}"
    TranscriptionJobPhase.Uploading -> "Транскрибация: ${recording?.displayName}, попытка $attempt"
    TranscriptionJobPhase.Retrying -> "Повтор транскрибации после попытки $attempt: $error"
    else -> ""
}

/**
 * Whole minutes plus leftover seconds; for example, 125 gives 2 мин 5 с.
 */
internal fun formatSeconds(seconds: Long): String = "${seconds / 60} мин ${seconds % 60} с"

/**
 * Android 13 (TIRAMISU) and later also ask for the notification permission along with the
 * microphone.
 */
private fun recordingPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }

/**
 * True only when every listed permission is granted, so a missing notification grant on newer
 * Android sends the user through the permission prompt.
 */
private fun hasRecordingPermissions(context: Context): Boolean =
    recordingPermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

internal fun openLink(context: Context, url: String, onMessage: (String) -> Unit) {
    startActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), onMessage)
}

/**
 * Opens an event-insert screen with the recording's name as the title and the AI result as the
 * description.
 */
private fun openCalendar(context: Context, recording: Recording, result: String, onMessage: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.Events.TITLE, recording.displayName)
        .putExtra(CalendarContract.Events.DESCRIPTION, result)
    startActivity(context, intent, onMessage)
}

/**
 * A missing handler app is reported through onMessage; any other exception propagates to the
 * caller.
 */
private fun startActivity(context: Context, intent: Intent, onMessage: (String) -> Unit) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        onMessage("Нет приложения, чтобы открыть это")
    }
}
