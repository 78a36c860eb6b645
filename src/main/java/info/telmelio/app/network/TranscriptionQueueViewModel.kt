/*
 * Runs transcription jobs one at a time and reports each job's progress through a single state
 * flow. enqueue admits a job and starts it only when no worker is marked running, and
 * startNextLocked hands it to the single executor thread, where runJob drives the attempts and
 * publishes each phase. A finished job keeps the worker marked running until acknowledge is called
 * with its id, which resets the state and starts the next queued job. All members except runJob
 * and publish share the object lock, which guards the queue and the active-job fields.
 */
package info.telmelio.app.network

import androidx.lifecycle.ViewModel
import info.telmelio.app.model.Recording
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single-flight queue for transcription jobs.
 *
 * Jobs run one at a time on a dedicated background thread. A failure is retried, with a delay that
 * grows per attempt, only while its classification allows a safe retry and attempts remain.
 */
class TranscriptionQueueViewModel(
    private val retryBaseDelayMs: Long = 1_000L,
    private val maxSafeAttempts: Int = 3,
) : ViewModel() {
    /**
     * Each job gets its own cancellation handle when queued, so a job cancelled while still
     * waiting is reported as Cancelled on its first attempt without calling the operation.
     */
    private data class QueuedJob(
        val id: Long,
        val recording: Recording,
        val operation: (RequestCancellation) -> String,
        val onCompleted: (String) -> Unit,
        val cancellation: RequestCancellation = RequestCancellation(),
    )

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TelmeLioTranscriptionQueue")
    }
    private val ids = AtomicLong(System.currentTimeMillis())
    /**
     * A plain ArrayDeque, so every read or write of it happens under the object lock.
     */
    private val queue = ArrayDeque<QueuedJob>()
    private val mutableState = MutableStateFlow(TranscriptionJobSnapshot())
    val state: StateFlow<TranscriptionJobSnapshot> = mutableState.asStateFlow()

    private var workerRunning = false
    private var activeJob: QueuedJob? = null
    private var activeCancellation: RequestCancellation? = null

    @Synchronized
    fun enqueue(
        recording: Recording,
        operation: (RequestCancellation) -> String,
        onCompleted: (String) -> Unit = {},
    ): Boolean {
        // Because && binds tighter than ||, a recording is refused if it is the current snapshot's
        // recording in any phase but Idle, or if any queued job has the same path.
        val alreadyAdmitted = mutableState.value.recording?.path == recording.path &&
            mutableState.value.phase != TranscriptionJobPhase.Idle ||
            queue.any { it.recording.path == recording.path }
        if (alreadyAdmitted) return false

        val job = QueuedJob(ids.incrementAndGet(), recording, operation, onCompleted)
        queue.addLast(job)
        // While a job is running or waiting for acknowledge, the new job just waits in the queue.
        if (!workerRunning) startNextLocked()
        return true
    }

    /** Cancels the active job, or the first queued job if none is active. */
    @Synchronized
    fun cancelActive() {
        // Between a job's finish, which clears activeCancellation, and its acknowledge, this
        // targets the first queued job instead.
        val cancellation = activeCancellation ?: queue.firstOrNull()?.cancellation
        cancellation?.cancel()
    }

    /** Clears the state of a finished job and starts the next queued one. */
    @Synchronized
    fun acknowledge(id: Long) {
        if (mutableState.value.id == id && !mutableState.value.isActive) {
            mutableState.value = TranscriptionJobSnapshot()
            if (activeJob?.id == id) activeJob = null
            activeCancellation = null
            workerRunning = false
            startNextLocked()
        }
    }

    @Synchronized
    private fun startNextLocked() {
        // On an empty queue it returns without changing workerRunning, so a later enqueue can
        // start the next job only if acknowledge already reset the flag.
        val next = queue.pollFirst() ?: return
        workerRunning = true
        activeJob = next
        activeCancellation = next.cancellation
        mutableState.value = TranscriptionJobSnapshot(
            id = next.id,
            recording = next.recording,
            phase = TranscriptionJobPhase.Queued,
        )
        // The job runs on the executor thread without holding the lock.
        executor.execute { runJob(next) }
    }

    private fun runJob(job: QueuedJob) {
        val cancellation = job.cancellation
        for (attempt in 1..maxSafeAttempts) {
            publish(job, TranscriptionJobPhase.Uploading, attempt)
            runCatching {
                cancellation.throwIfCancelled()
                val response = job.operation(cancellation)
                cancellation.throwIfCancelled()
                // A blank body becomes a failure and takes the same classification path as any
                // other error.
                response.trim().also {
                    if (it.isBlank()) throw NetworkFailure(NetworkFailureKind.InvalidResponse, "Сервер вернул пустую транскрибацию")
                }
            }.onSuccess { text ->
                runCatching { job.onCompleted(text) }
                    .onSuccess {
                        // Completed is published only after onCompleted returns. If the callback
                        // throws, the job is marked Failed and is not retried, even though the
                        // text was received.
                        publish(job, TranscriptionJobPhase.Completed, attempt, result = text)
                    }
                    .onFailure { error ->
                        val failure = classifyNetworkFailure(error)
                        publish(
                            job,
                            TranscriptionJobPhase.Failed,
                            attempt,
                            error = failure.message,
                        )
                    }
                clearCancellation(cancellation)
                return
            }.onFailure { error ->
                val failure = when {
                    cancellation.isCancelled -> NetworkFailure(NetworkFailureKind.Cancelled, "Запрос отменён")
                    else -> classifyNetworkFailure(error)
                }
                when {
                    failure.kind == NetworkFailureKind.Cancelled -> {
                        publish(job, TranscriptionJobPhase.Cancelled, attempt, error = failure.message)
                        clearCancellation(cancellation)
                        return
                    }
                    // With the defaults, attempt 3 of 3 ends here as Failed whatever the failure
                    // kind.
                    !failure.canRetrySafely || attempt >= maxSafeAttempts -> {
                        publish(job, TranscriptionJobPhase.Failed, attempt, error = failure.message)
                        clearCancellation(cancellation)
                        return
                    }
                    else -> {
                        publish(job, TranscriptionJobPhase.Retrying, attempt, error = failure.message)
                        // The back-off grows linearly. With a base of 1000 ms, attempt 1 waits
                        // 1000 ms and attempt 2 waits 2000 ms.
                        val deadline = System.currentTimeMillis() + retryBaseDelayMs * attempt
                        // Sleep in short slices so a cancellation is noticed during the back-off.
                        while (System.currentTimeMillis() < deadline) {
                            if (cancellation.isCancelled) {
                                publish(job, TranscriptionJobPhase.Cancelled, attempt, error = "Запрос отменён")
                                clearCancellation(cancellation)
                                return
                            }
                            try {
                                // For example, 40 ms left sleeps 40 ms. If the clock has already
                                // passed the deadline, the difference is negative and is clamped
                                // to 0, because Thread.sleep rejects negative values.
                                Thread.sleep(min(100L, deadline - System.currentTimeMillis()).coerceAtLeast(0L))
                            } catch (_: InterruptedException) {
                                // An interrupt, such as the one from shutdownNow in onCleared,
                                // becomes a cancellation that the next loop check reports as
                                // Cancelled.
                                cancellation.cancel()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun publish(
        job: QueuedJob,
        phase: TranscriptionJobPhase,
        attempt: Int,
        result: String? = null,
        error: String? = null,
    ) {
        mutableState.value = TranscriptionJobSnapshot(
            id = job.id,
            recording = job.recording,
            phase = phase,
            attempt = attempt,
            result = result,
            error = error,
        )
    }

    /**
     * Synchronized because runJob calls this on the executor thread while the other members use
     * the same lock. Clears only the finished job's own handle: an acknowledge may already have
     * started the next job.
     */
    @Synchronized
    private fun clearCancellation(cancellation: RequestCancellation) {
        if (activeCancellation === cancellation) activeCancellation = null
    }

    override fun onCleared() {
        cancelActive()
        // shutdownNow interrupts the worker thread, which breaks out of a back-off sleep.
        executor.shutdownNow()
        super.onCleared()
    }
}
