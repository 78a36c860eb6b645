/*
 * Runs a recording as a foreground microphone service. The companion functions send START, PAUSE,
 * RESUME or STOP intents, and onStartCommand passes each one on. Pause, resume, stop and the
 * recorder start all run on one executor thread, so recorder calls never overlap. Every state
 * change is published as a RecordingSnapshot to RecordingSessionStore, the notification is rebuilt
 * from it, and a main-thread timer refreshes the elapsed time each second. The stopping flag and
 * the store's active phase keep a second stop, a late engine failure or an out-of-order command
 * from acting. finishSession and failSession both end in shutdownForeground, which releases the
 * wake lock and stops the service.
 */
package info.telmelio.app.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import info.telmelio.app.MainActivity
import info.telmelio.app.R
import info.telmelio.app.model.AppSection
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Truncates to whole seconds and shows an hours field only from one hour up: 59 999 ms shows
 * 00:59, 3 725 000 ms shows 1:02:05, and negative input shows 00:00.
 */
fun formatElapsed(elapsedMs: Long): String {
    val totalSeconds = elapsedMs.coerceAtLeast(0) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return when {
        hours > 0L -> "%d:%02d:%02d".format(hours, minutes, seconds)
        else -> "%02d:%02d".format(minutes, seconds)
    }
}

class RecordingService : Service() {

    /**
     * A single worker thread runs the queued commands in arrival order, so recorder start, pause,
     * resume and stop can't race each other.
     */
    private val commandExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TelmeLioRecordingService")
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recorder: AudioRecorder? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Identifies the current session in the store. Timer and audio-level updates carrying a
     * different id are ignored there.
     */
    private var sessionId = 0L
    private var section = AppSection.Recordings
    /**
     * startedAtElapsed, pausedAtElapsed and pausedTotalMs feed elapsedMs(). pausedAtElapsed is 0
     * whenever recording is not paused.
     */
    private var startedAtElapsed = 0L
    private var pausedAtElapsed = 0L
    private var pausedTotalMs = 0L
    /**
     * Set once a stop or failure shutdown is under way, so a second stop or a failure callback
     * does nothing. shutdownForeground clears it.
     */
    private var stopping = false

    /**
     * Runs on the main thread once a second. After 11 h 50 min of recorded time it stops the
     * session. It reschedules itself only while the store still shows this session active, so it
     * ends by itself after completion or failure.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            val elapsed = elapsedMs()
            if (elapsed >= MAX_RECORDING_DURATION_MS) {
                stopSession()
                return
            }
            val snapshot = RecordingSessionStore.refreshActive(sessionId, elapsed)
            if (snapshot != null) {
                updateNotification()
                mainHandler.postDelayed(this, TIMER_INTERVAL_MS)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Intents with an unknown action, and null intents, are ignored. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> beginSession(intent)
            ACTION_PAUSE -> pauseSession()
            ACTION_RESUME -> resumeSession()
            ACTION_STOP -> stopSession()
        }
        return START_NOT_STICKY
    }

    /**
     * Ignored while any session is active. The foreground state is entered here on the calling
     * thread, before any executor work, because a service launched with startForegroundService has
     * to call startForeground promptly.
     */
    private fun beginSession(intent: Intent) {
        if (RecordingSessionStore.state.value.isActive) return

        // A missing or unknown section name falls back to Recordings.
        section = intent.getStringExtra(EXTRA_SECTION)
            ?.let { name -> AppSection.entries.firstOrNull { it.name == name } }
            ?: AppSection.Recordings
        val gain = intent.getFloatExtra(EXTRA_GAIN, 1f)
        // M4A is the default when the extra is absent.
        val compressToM4a = intent.getBooleanExtra(EXTRA_COMPRESS_TO_M4A, true)
        // Ids count up from the wall-clock milliseconds at class load, so each session in this
        // process gets a fresh id.
        sessionId = SESSION_IDS.incrementAndGet()
        startedAtElapsed = SystemClock.elapsedRealtime()
        pausedAtElapsed = 0L
        pausedTotalMs = 0L
        stopping = false

        runCatching {
            publish(
                phase = RecordingPhase.Starting,
                message = "Запускаю запись",
            )
            startAsForeground(buildNotification())
        }.onFailure { error -> failSession(error); return }
        acquireWakeLock()

        commandExecutor.execute {
            runCatching {
                // 20 MiB free in the app's files directory is required before the recorder opens.
                if (filesDir.usableSpace < MIN_FREE_SPACE_BYTES) {
                    throw IllegalStateException("Недостаточно свободного места для записи")
                }
                recorder = AudioRecorder(
                    applicationContext,
                    ::handleEngineFailure,
                    ::handleAudioLevel,
                )
                val output = recorder!!.start(gain, section, compressToM4a)
                publish(
                    phase = RecordingPhase.Recording,
                    outputPath = output.absolutePath,
                    message = "Запись идёт",
                )
                // Any tick still queued from an earlier session is removed first, so only one
                // timer chain runs.
                mainHandler.removeCallbacks(timerTick)
                mainHandler.post(timerTick)
            }.onFailure(::failSession)
        }
    }

    /**
     * Only the Recording phase can pause. The check runs on the executor, after any earlier queued
     * command has already changed the phase.
     */
    private fun pauseSession() {
        commandExecutor.execute {
            val current = RecordingSessionStore.state.value
            if (current.phase != RecordingPhase.Recording || stopping) return@execute
            runCatching {
                recorder?.pause()
                // Setting pausedAtElapsed freezes elapsedMs() until resume folds the pause into
                // pausedTotalMs.
                pausedAtElapsed = SystemClock.elapsedRealtime()
                publish(
                    phase = RecordingPhase.Paused,
                    outputPath = current.outputPath,
                    audioLevel = 0f,
                    message = "Запись на паузе",
                )
                updateNotification()
            }.onFailure(::failSession)
        }
    }

    private fun resumeSession() {
        commandExecutor.execute {
            val current = RecordingSessionStore.state.value
            if (current.phase != RecordingPhase.Paused || stopping) return@execute
            runCatching {
                if (pausedAtElapsed > 0) {
                    // A pause from 10 000 ms to 13 500 ms adds 3 500 ms to pausedTotalMs, so
                    // elapsed time skips the pause.
                    pausedTotalMs += SystemClock.elapsedRealtime() - pausedAtElapsed
                }
                pausedAtElapsed = 0L
                recorder?.resume()
                publish(
                    phase = RecordingPhase.Recording,
                    outputPath = current.outputPath,
                    message = "Запись идёт",
                )
                updateNotification()
            }.onFailure(::failSession)
        }
    }

    /**
     * Stopping is published first, so the notification loses its buttons while recorder.stop() may
     * block for up to 16 s. A null recorder completes with no file.
     */
    private fun stopSession() {
        commandExecutor.execute {
            val current = RecordingSessionStore.state.value
            if (!current.isActive || stopping) return@execute
            stopping = true
            publish(
                phase = RecordingPhase.Stopping,
                outputPath = current.outputPath,
                audioLevel = 0f,
                message = "Сохраняю запись",
            )
            updateNotification()
            // An AudioRecorderFailure still carries the partial file, which failSession publishes
            // as saved.
            runCatching { recorder?.stop() }
                .onSuccess(::finishSession)
                .onFailure { error ->
                    failSession(error, (error as? AudioRecorderFailure)?.partialFile)
                }
        }
    }

    /**
     * Planner recordings are also put in RecordingCompletionStore. A null savedFile means no file
     * was kept, for example one deleted for being too small.
     */
    private fun finishSession(savedFile: File?) {
        val outputPath = savedFile?.absolutePath
        if (section == AppSection.Planner && savedFile != null) {
            RecordingCompletionStore.savePlanner(this, savedFile)
        }
        publish(
            phase = RecordingPhase.Completed,
            outputPath = outputPath,
            audioLevel = 0f,
            message = if (outputPath != null) "Запись сохранена" else "Запись остановлена",
        )
        shutdownForeground()
    }

    /**
     * Overload without a file, used as a method reference by onFailure.
     */
    private fun failSession(error: Throwable) = failSession(error = error, partialFile = null)

    /**
     * Called on the recorder's worker thread. It hands off to the executor so that
     * recorder.stop(), which joins that worker, does not run on the worker itself. It does nothing
     * if a stop is already under way.
     */
    private fun handleEngineFailure(error: Throwable) {
        commandExecutor.execute {
            if (!RecordingSessionStore.state.value.isActive || stopping) return@execute
            stopping = true
            // stop() rethrows the engine error as an AudioRecorderFailure that carries the kept
            // file, so its error is preferred over the raw one.
            val stopError = runCatching { recorder?.stop() }.exceptionOrNull()
            val partialFile = (stopError as? AudioRecorderFailure)?.partialFile
            failSession(
                error = stopError ?: error,
                partialFile = partialFile,
            )
        }
    }

    /**
     * Called on the worker thread. The store drops levels from another session or from any phase
     * other than Recording.
     */
    private fun handleAudioLevel(level: Float) {
        RecordingSessionStore.refreshAudioLevel(sessionId, level)
    }

    /**
     * Publishes Failed with the partial file, if any, and the error message, then shuts the
     * service down.
     */
    private fun failSession(error: Throwable, partialFile: File?) {
        publish(
            phase = RecordingPhase.Failed,
            outputPath = partialFile?.absolutePath,
            audioLevel = 0f,
            message = error.message ?: "Ошибка записи",
            partialFileSaved = partialFile != null,
        )
        shutdownForeground()
    }

    /**
     * The defaults carry over the current path and level from the store, while elapsedMs is
     * computed afresh on each call.
     */
    private fun publish(
        phase: RecordingPhase,
        outputPath: String? = RecordingSessionStore.state.value.outputPath,
        audioLevel: Float = RecordingSessionStore.state.value.audioLevel,
        message: String,
        partialFileSaved: Boolean = false,
    ) {
        RecordingSessionStore.publish(
            RecordingSnapshot(
                sessionId = sessionId,
                phase = phase,
                section = section,
                outputPath = outputPath,
                elapsedMs = elapsedMs(),
                audioLevel = audioLevel,
                message = message,
                partialFileSaved = partialFileSaved,
            )
        )
    }

    /**
     * Excludes finished pauses and, while paused, the pause in progress. Started at 1 000, with 5
     * 000 ms paused and now at 66 000, it gives 60 000 ms. Before any start it returns 0.
     */
    private fun elapsedMs(now: Long = SystemClock.elapsedRealtime()): Long {
        if (startedAtElapsed <= 0L) return 0L
        val currentPause = if (pausedAtElapsed > 0L) now - pausedAtElapsed else 0L
        return (now - startedAtElapsed - pausedTotalMs - currentPause).coerceAtLeast(0L)
    }

    /**
     * Built from the store's latest snapshot, so it has to be called after publish(). Recording
     * adds Pause, Paused adds Resume, and Stop appears in every active phase except Stopping.
     */
    private fun buildNotification(): Notification {
        val snapshot = RecordingSessionStore.state.value
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_OPEN_APP,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_recording)
            .setContentTitle(notificationTitle(snapshot))
            .setContentText("${formatElapsed(snapshot.elapsedMs)} · ${snapshot.message}")
            .setContentIntent(openPendingIntent)
            .setOngoing(snapshot.isActive)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)

        when (snapshot.phase) {
            RecordingPhase.Recording -> builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Пауза",
                    servicePendingIntent(ACTION_PAUSE, REQUEST_PAUSE),
                ).build(),
            )
            RecordingPhase.Paused -> builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Продолжить",
                    servicePendingIntent(ACTION_RESUME, REQUEST_RESUME),
                ).build(),
            )
            else -> Unit
        }
        if (snapshot.isActive && snapshot.phase != RecordingPhase.Stopping) {
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    "Стоп",
                    servicePendingIntent(ACTION_STOP, REQUEST_STOP),
                ).build(),
            )
        }
        return builder.build()
    }

    private fun notificationTitle(snapshot: RecordingSnapshot): String = when (snapshot.phase) {
        RecordingPhase.Paused -> "TelmeLio · запись приостановлена"
        RecordingPhase.Stopping -> "TelmeLio · сохранение"
        else -> "TelmeLio · идёт запись"
    }

    /**
     * FLAG_IMMUTABLE keeps the intent fixed, and FLAG_UPDATE_CURRENT replaces any earlier
     * PendingIntent with the same request code.
     */
    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, RecordingService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The microphone foreground type is passed from API 30 (R) on; older versions use the untyped
     * call.
     */
    private fun startAsForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Notifying with the same id replaces the foreground notification in place.
     */
    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    private fun createNotificationChannel() {
        // Low importance and no sound keep the once-per-second updates silent.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Запись звука",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Управление текущей записью TelmeLio"
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(PowerManager::class.java)
        // Not reference-counted, so one release() frees it however many times acquire ran. The 12
        // h timeout frees it even if shutdown never happens.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:audio-recording",
        ).apply {
            setReferenceCounted(false)
            acquire(MAX_WAKE_LOCK_MS)
        }
    }

    /**
     * The shared end of a session. Clearing recorder and stopping here lets the next START begin
     * clean.
     */
    private fun shutdownForeground() {
        mainHandler.removeCallbacks(timerTick)
        recorder = null
        stopping = false
        releaseWakeLock()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    /**
     * If the service is destroyed mid-session with no stop in flight, the recording is finished on
     * the executor and published as Completed or Failed. shutdown() lets that queued task run but
     * accepts no new ones. Otherwise pending tasks are abandoned with shutdownNow().
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(timerTick)
        val snapshot = RecordingSessionStore.state.value
        if (snapshot.isActive && !stopping) {
            stopping = true
            publish(
                phase = RecordingPhase.Stopping,
                outputPath = snapshot.outputPath,
                message = "Завершаю запись",
            )
            commandExecutor.execute {
                runCatching { recorder?.stop() }
                    .onSuccess { saved ->
                        if (section == AppSection.Planner && saved != null) {
                            RecordingCompletionStore.savePlanner(this, saved)
                        }
                        publish(
                            phase = RecordingPhase.Completed,
                            outputPath = saved?.absolutePath,
                            message = if (saved != null) "Запись сохранена" else "Запись остановлена",
                        )
                    }
                    .onFailure { error ->
                        publish(
                            phase = RecordingPhase.Failed,
                            outputPath = (error as? AudioRecorderFailure)?.partialFile?.absolutePath,
                            message = error.message ?: "Ошибка записи",
                            partialFileSaved = (error as? AudioRecorderFailure)?.partialFile != null,
                        )
                    }
                // This path does not go through shutdownForeground, so the recorder and wake lock
                // are cleared here.
                recorder = null
                releaseWakeLock()
            }
            commandExecutor.shutdown()
        } else {
            releaseWakeLock()
            commandExecutor.shutdownNow()
        }
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "telmelio_recording"
        private const val NOTIFICATION_ID = 1001
        private const val REQUEST_OPEN_APP = 1100
        private const val REQUEST_PAUSE = 1101
        private const val REQUEST_RESUME = 1102
        private const val REQUEST_STOP = 1103
        private const val ACTION_START = "info.telmelio.app.recording.START"
        private const val ACTION_PAUSE = "info.telmelio.app.recording.PAUSE"
        private const val ACTION_RESUME = "info.telmelio.app.recording.RESUME"
        private const val ACTION_STOP = "info.telmelio.app.recording.STOP"
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_GAIN = "gain"
        private const val EXTRA_COMPRESS_TO_M4A = "compress_to_m4a"
        /**
         * 20 MiB.
         */
        private const val MIN_FREE_SPACE_BYTES = 20L * 1024L * 1024L
        private const val TIMER_INTERVAL_MS = 1_000L
        private const val MAX_WAKE_LOCK_MS = 12L * 60L * 60L * 1_000L
        /**
         * 11 h 50 min of recorded time, not counting pauses; the wake lock's own limit is 12 h of
         * wall time.
         */
        private const val MAX_RECORDING_DURATION_MS = 11L * 60L * 60L * 1_000L + 50L * 60L * 1_000L
        private val SESSION_IDS = AtomicLong(System.currentTimeMillis())

        /**
         * Uses startForegroundService, which obliges beginSession to reach startForeground
         * promptly. The other commands use plain startService.
         */
        fun start(
            context: Context,
            section: AppSection,
            gain: Float,
            compressToM4a: Boolean,
        ) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_SECTION, section.name)
                .putExtra(EXTRA_GAIN, gain)
                .putExtra(EXTRA_COMPRESS_TO_M4A, compressToM4a)
            ContextCompat.startForegroundService(context, intent)
        }

        fun pause(context: Context) {
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_PAUSE),
            )
        }

        fun resume(context: Context) {
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_RESUME),
            )
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, RecordingService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}
