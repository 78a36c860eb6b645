/*
 * Connects the screens to the recording service, the catalog and the recording files. Recording
 * control goes straight to RecordingService. Every catalog change goes through background, which
 * runs the work on a single worker thread in the order it was submitted, reloads the whole list
 * into recordings, and posts one message to the main thread. The recording session's state is not
 * held here; the view model shares RecordingSessionStore.state and never writes to it.
 */
package info.telmelio.app.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import info.telmelio.app.data.RecordingCatalog
import info.telmelio.app.files.DurableArchiveResult
import info.telmelio.app.files.archiveRecordingPermanently
import info.telmelio.app.files.copyAudioUriToRecordings
import info.telmelio.app.files.deleteArchivedRecording
import info.telmelio.app.files.normalizeDisplayName
import info.telmelio.app.files.restoreArchivedRecordings
import info.telmelio.app.model.AppSection
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType
import info.telmelio.app.model.TranscriptExport
import info.telmelio.app.preferences.COMPRESS_TO_M4A_PREF
import info.telmelio.app.preferences.MIC_GAIN_PREF
import info.telmelio.app.recording.AUDIO_RECORDER_GAIN_STEPS
import info.telmelio.app.recording.RecordingService
import info.telmelio.app.recording.RecordingSessionStore
import info.telmelio.app.recording.RecordingSnapshot
import info.telmelio.app.tags.parseTags
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal const val RECORDING_PREFERENCES = "recording_preferences"

/**
 * Drives the recording service and keeps the catalog: every catalog and file operation runs on one
 * background thread, then the list is reloaded and the outcome message is handed back on the main
 * thread.
 */
class RecorderViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context get() = getApplication()
    private val catalog = RecordingCatalog(application)
    /**
     * A single thread, so catalog operations never overlap and run in the order they were
     * requested.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TelmeLioCatalog")
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mutableRecordings = MutableStateFlow<List<Recording>>(emptyList())
    val recordings: StateFlow<List<Recording>> = mutableRecordings.asStateFlow()
    internal val recordingState: StateFlow<RecordingSnapshot> = RecordingSessionStore.state

    fun startRecording(section: AppSection) {
        val preferences = context.getSharedPreferences(RECORDING_PREFERENCES, Context.MODE_PRIVATE)
        // A stored step outside the table is clamped to the first or last entry, so a stale value
        // still picks a valid gain; 0 is used when nothing is stored. Compression to m4a defaults
        // to true.
        val gainStep = preferences.getInt(MIC_GAIN_PREF, 0).coerceIn(AUDIO_RECORDER_GAIN_STEPS.indices)
        RecordingService.start(
            context,
            section,
            AUDIO_RECORDER_GAIN_STEPS[gainStep],
            preferences.getBoolean(COMPRESS_TO_M4A_PREF, true),
        )
    }

    fun pauseRecording() = RecordingService.pause(context)

    fun resumeRecording() = RecordingService.resume(context)

    fun stopRecording() = RecordingService.stop(context)

    /** Brings back archived recordings the app's storage lost, then loads the catalog. */
    fun loadCatalog(onMessage: (String) -> Unit) = background(onMessage) {
        val restored = restoreArchivedRecordings(context)
        // Returns null when nothing was restored, so a message appears only if the load itself
        // fails.
        if (restored.isEmpty()) null else "Восстановлено записей: ${restored.size}"
    }

    /**
     * Reloads without a message; a load error is dropped by the empty callback.
     */
    fun reload() = background({}) { null }

    /** Stores a transcript right away, on the caller's thread (the transcription queue's). */
    fun storeTranscript(recording: Recording, text: String) = catalog.saveTranscript(recording, text)

    /** Adds a finished (or partly saved) recording with its section's type and archives it. */
    fun addRecording(file: File, section: AppSection, onMessage: (String) -> Unit) = background(onMessage) {
        // Recordings made in the Planner section get the Planner type; all others get Voice.
        val type = if (section == AppSection.Planner) RecordingType.Planner else RecordingType.Voice
        catalog.upsertRecording(file, type)
        // archive catches its own failures and returns a status sentence, which becomes the
        // message.
        archive(file)
    }

    fun importAudio(uri: Uri, onMessage: (String) -> Unit) = background(onMessage) {
        val file = copyAudioUriToRecordings(context, uri)
        catalog.upsertRecording(file, RecordingType.Voice)
        "Импортировано: ${file.name}. ${archive(file)}"
    }

    fun rename(recording: Recording, rawName: String, onMessage: (String) -> Unit) {
        // An unusable name is reported immediately on the caller's thread, and nothing is queued.
        val displayName = normalizeDisplayName(rawName)
            ?: return onMessage("Введите имя записи")
        background(onMessage) {
            catalog.renameRecording(recording, displayName)
            "Запись переименована"
        }
    }

    fun organize(recording: Recording, type: RecordingType, rawTags: String, onMessage: (String) -> Unit) =
        background(onMessage) {
            // parseTags turns the dialog's raw comma text into the list that gets stored.
            catalog.updateOrganization(recording, type, parseTags(rawTags))
            "Тип и теги сохранены"
        }

    fun delete(recording: Recording, onMessage: (String) -> Unit) = background(onMessage) {
        // The catalog row is deleted first. The file's delete result is ignored and a failing
        // archive delete is swallowed, so the message reports success once the row is gone.
        catalog.deleteRecording(recording)
        val file = File(recording.path)
        file.delete()
        runCatching { deleteArchivedRecording(context, file.name) }
        "Запись удалена"
    }

    fun saveTranscript(recording: Recording, text: String, onMessage: (String) -> Unit) = background(onMessage) {
        catalog.saveTranscript(recording, text)
        "Транскрипция сохранена"
    }

    fun saveAgentResult(recording: Recording, text: String, onMessage: (String) -> Unit) = background(onMessage) {
        catalog.saveAgentResult(recording, text)
        "Результат сохранён"
    }

    fun exportAudio(recording: Recording, target: Uri, onMessage: (String) -> Unit) = background(onMessage) {
        // Both streams are closed by use. Any failure becomes its message through background.
        openOutput(target).use { output -> File(recording.path).inputStream().use { it.copyTo(output) } }
        "Аудиофайл сохранён"
    }

    fun exportTranscript(export: TranscriptExport, target: Uri, onMessage: (String) -> Unit) = background(onMessage) {
        openOutput(target).use { it.write(export.text.toByteArray(Charsets.UTF_8)) }
        "Файл ${export.fileName} сохранён"
    }

    /**
     * A provider that returns no stream becomes an exception, and its message is what the user
     * sees.
     */
    private fun openOutput(target: Uri) =
        context.contentResolver.openOutputStream(target) ?: error("Не удалось открыть файл для записи")

    private fun archive(file: File): String = runCatching { archiveRecordingPermanently(context, file) }.fold(
        onSuccess = {
            if (it == DurableArchiveResult.Created) "Постоянная копия создана" else "Постоянная копия уже есть"
        },
        onFailure = { "Постоянная копия не создана: ${it.message}" },
    )

    /**
     * Runs work off the main thread and reloads the catalog; a message (or the error's) reaches
     * onMessage on the main thread.
     */
    private fun background(onMessage: (String) -> Unit, work: () -> String?) {
        executor.execute {
            // A failed work step still falls through to the reload, so the list shows whatever the
            // work managed to change. A thrown exception with no message is reported as "Ошибка".
            val message = runCatching(work).getOrElse { it.message ?: "Ошибка" }
            val recordings = runCatching { catalog.loadRecordings() }
            recordings.onSuccess { mutableRecordings.value = it }
            // The work's message wins. The load error is shown only when the work gave no message,
            // and nothing is posted when both are null.
            val text = message ?: recordings.exceptionOrNull()?.message
            if (text != null) mainHandler.post { onMessage(text) }
        }
    }

    override fun onCleared() {
        // shutdown lets work already queued finish, but the executor accepts no new tasks.
        executor.shutdown()
        super.onCleared()
    }
}
