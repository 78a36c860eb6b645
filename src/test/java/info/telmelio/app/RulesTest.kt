/*
 * JVM unit tests for the rules behind network failures, the transcription queue, update checks,
 * server URLs, audio formats and the prompt builder. The queue tests build
 * TranscriptionQueueViewModel with a 1 ms retry base, so retries finish quickly. They wait on its
 * state by polling through awaitPhase. Each job is a lambda that throws or returns text, and an
 * optional second lambda stores the result.
 */
package info.telmelio.app

import info.telmelio.app.app.AppReleaseInfo
import info.telmelio.app.app.InstalledAppVersion
import info.telmelio.app.app.UpdateCheckState
import info.telmelio.app.app.availableUpdate
import info.telmelio.app.media.audioExtensionForMimeType
import info.telmelio.app.media.readDurationMs
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType
import info.telmelio.app.network.AuthenticationSource
import info.telmelio.app.network.NetworkFailure
import info.telmelio.app.network.NetworkFailureKind
import info.telmelio.app.network.TranscriptionJobPhase
import info.telmelio.app.network.TranscriptionQueueViewModel
import info.telmelio.app.network.classifyNetworkFailure
import info.telmelio.app.network.networkFailureFromHttp
import info.telmelio.app.network.normalizeServerUrl
import info.telmelio.app.recording.writeWavHeader
import java.io.File
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the jobs rest on, checked without the Android host. */
class RulesTest {
    /**
     * Every recording here shares id 1 and only the path differs, so /b.wav being accepted after
     * /a.wav shows that the duplicate check does not go by id alone.
     */
    private fun recording(path: String) = Recording(1, path, "r", RecordingType.Voice, emptyList(), 0, 0, 1_000, null)

    private fun TranscriptionQueueViewModel.awaitPhase(phase: TranscriptionJobPhase) {
        // awaitPhase polls every 5 ms for up to 5 000 ms; on timeout, check throws with the last
        // state in its message.
        val deadline = System.currentTimeMillis() + 5_000
        while (state.value.phase != phase) {
            check(System.currentTimeMillis() < deadline) { "still ${state.value}" }
            Thread.sleep(5)
        }
    }

    @Test fun httpRefusalsKeepTheirKindCodeAndMessage() {
        val refused = networkFailureFromHttp(401, "invalid_token", "ignored")
        assertEquals(NetworkFailureKind.Unauthorized, refused.kind)
        assertEquals(401, refused.httpCode)
        assertTrue(refused.message!!.startsWith("\u0422\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0431\u043e\u043b\u044c\u0448\u0435"))
        // With AuthenticationSource.OpenAi, the same 401 gives a message about the OpenAI API key
        // instead.
        assertTrue(networkFailureFromHttp(401, "invalid_api_key", "", AuthenticationSource.OpenAi).message!!.startsWith("OpenAI API key"))
        // Status and error code together decide the kind: 503 with rate_limit is QuotaExceeded,
        // and 400 with audio_file_too_large is PayloadTooLarge.
        assertEquals(NetworkFailureKind.QuotaExceeded, networkFailureFromHttp(503, "rate_limit", "").kind)
        assertEquals(NetworkFailureKind.PayloadTooLarge, networkFailureFromHttp(400, "audio_file_too_large", "").kind)
        // With no error code, a 404 falls back to a message that names the HTTP status.
        assertEquals("\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0435\u0440\u043d\u0443\u043b HTTP 404", networkFailureFromHttp(404, "", "").message)
    }

    @Test fun transportErrorsAreClassified() {
        assertEquals(NetworkFailureKind.Timeout, classifyNetworkFailure(SocketTimeoutException()).kind)
        // SocketTimeoutException is a subclass of InterruptedIOException, so the classifier must
        // check for the subclass first to tell a timeout from a cancel.
        assertEquals(NetworkFailureKind.Cancelled, classifyNetworkFailure(InterruptedIOException()).kind)
        val offline = classifyNetworkFailure(ConnectException())
        assertEquals(NetworkFailureKind.Offline, offline.kind)
        // canRetrySafely on offline failures is what lets the next test's job be retried.
        assertTrue(offline.canRetrySafely)
    }

    @Test fun queueRetriesOfflineFailuresThenCompletes() {
        val queue = TranscriptionQueueViewModel(retryBaseDelayMs = 1)
        val calls = AtomicInteger()
        var stored: String? = null
        // Calls 1 and 2 throw ConnectException and call 3 returns " text ", which is stored
        // trimmed.
        queue.enqueue(recording("/a.wav"), { if (calls.incrementAndGet() < 3) throw ConnectException() else " text " }, { stored = it })
        queue.awaitPhase(TranscriptionJobPhase.Completed)
        // attempt counts every call, so two retries leave it at 3.
        assertEquals(3, queue.state.value.attempt)
        assertEquals("text", stored)
    }

    @Test fun queueStopsAtARefusalRejectsDuplicatesAndRunsTheNextAfterAcknowledge() {
        val queue = TranscriptionQueueViewModel(retryBaseDelayMs = 1)
        val calls = AtomicInteger()
        // A 401 refusal is not retried: the job fails after a single call.
        assertTrue(queue.enqueue(recording("/a.wav"), { calls.incrementAndGet(); throw networkFailureFromHttp(401, "", "") }))
        queue.awaitPhase(TranscriptionJobPhase.Failed)
        assertEquals(1, calls.get())
        // Enqueuing /a.wav again returns false, while /b.wav is accepted and waits behind the
        // failed job.
        assertFalse(queue.enqueue(recording("/a.wav"), { "again" }))
        assertTrue(queue.enqueue(recording("/b.wav"), { "b" }))
        // The failed job holds the queue until it is acknowledged by its id; only then does /b.wav
        // run.
        queue.acknowledge(queue.state.value.id)
        queue.awaitPhase(TranscriptionJobPhase.Completed)
        assertEquals("/b.wav", queue.state.value.recording?.path)
    }

    @Test fun anAcknowledgeAtOnceLeavesTheNextJobCancellable() {
        val queue = TranscriptionQueueViewModel()
        // Acknowledges on the worker thread as soon as Completed is published, as early as the UI can.
        val acknowledger = CoroutineScope(Dispatchers.Unconfined).launch {
            queue.state.collect { if (it.phase == TranscriptionJobPhase.Completed) queue.acknowledge(it.id) }
        }
        val queued = CountDownLatch(1)
        val started = CountDownLatch(1)
        // /a.wav blocks on the queued latch, so /b.wav and /c.wav are both enqueued while /a.wav
        // is still active.
        queue.enqueue(recording("/a.wav"), { queued.await(); "a" })
        queue.enqueue(recording("/b.wav"), { cancellation ->
            started.countDown()
            // The job checks the cancellation flag every 5 ms, up to 1 000 times, so cancelActive
            // can end it early.
            repeat(1_000) { if (!cancellation.isCancelled) Thread.sleep(5) }
            "b"
        })
        queue.enqueue(recording("/c.wav"), { "c" })
        queued.countDown()
        assertTrue(started.await(5, TimeUnit.SECONDS))
        // Cancelling after /b.wav has started must stop /b.wav itself. The instant acknowledge of
        // /a.wav must not have moved the active job past it.
        queue.cancelActive()
        queue.awaitPhase(TranscriptionJobPhase.Cancelled)
        assertEquals("/b.wav", queue.state.value.recording?.path)
        acknowledger.cancel()
    }

    @Test fun updatesComeOnlyAsNewerBuildsFromTheDownloadPage() {
        val installed = InstalledAppVersion("info.telmelio.app", "1.0", 1)
        val newer = AppReleaseInfo("info.telmelio.app", "1.1", 2, "https://downloads.example/download")
        // A newer versionCode with the expected URL is offered. An equal versionCode, an added
        // query string or plain http each give null.
        assertEquals(newer, availableUpdate(installed, newer))
        assertNull(availableUpdate(installed, newer.copy(versionCode = 1)))
        assertNull(availableUpdate(installed, newer.copy(updateUrl = "https://downloads.example/download?x=1")))
        assertNull(availableUpdate(installed, newer.copy(updateUrl = "http://downloads.example/download")))
        // A check started before the last invalidate cannot set the button.
        val state = UpdateCheckState().invalidate()
        assertNull(state.invalidate().complete(state.generation, installed, "https://api.service.example", newer).availableUpdate)
    }

    @Test fun serverAddressesGetTheirScheme() {
        // Surrounding spaces and a trailing slash are removed. An IP address with a port gets
        // http, while a plain host name gets https.
        assertEquals("http://192.168.1.5:8000", normalizeServerUrl(" 192.168.1.5:8000/ "))
        assertEquals("https://transcribe.example", normalizeServerUrl("transcribe.example"))
    }

    @Test fun audioFormatsAndWavDurations() {
        assertEquals("wav", audioExtensionForMimeType("audio/x-wav"))
        // Parameters after the semicolon do not affect the mapping.
        assertEquals("m4a", audioExtensionForMimeType("audio/mp4; codecs=mp4a"))
        assertNull(audioExtensionForMimeType("text/plain"))
        val wav = File(Files.createTempDirectory("wav").toFile(), "a.wav")
        RandomAccessFile(wav, "rw").use {
            // 88 200 × 3 data bytes read back as 3 000 ms, so the header describes 88 200 bytes
            // per second.
            writeWavHeader(it, 88_200L * 3)
            it.write(ByteArray(88_200 * 3))
        }
        assertEquals(3_000L, wav.readDurationMs())
        // A header that claims more data than the file holds counts only what is there.
        RandomAccessFile(wav, "rw").use { it.setLength(44L + 88_200) }
        assertEquals(1_000L, wav.readDurationMs())
    }

    @Test fun promptBuilderRules() {
        // Task text may be at most 200 characters. At 201 the error names 200, and a count of 0
        // gives an error that names 1000.
        assertNull(promptBuilderError("1000", "a".repeat(200)))
        assertTrue(promptBuilderError("1000", "a".repeat(201))!!.contains("200"))
        assertTrue(promptBuilderError("0", "task")!!.contains("1000"))
        // A task made of one space is refused.
        assertTrue(promptBuilderError("12", " ") != null)
        // The expected prompt holds the task t and ends at the first item's dash; neither the
        // point p nor the text argument appears in it.
        assertEquals("\u0417\u0430\u0434\u0430\u0447\u0430: t\n\u041f\u0443\u043d\u043a\u0442\u044b:\n- ", buildPrompt(20, "t", listOf("p"), "text"))
    }
}
