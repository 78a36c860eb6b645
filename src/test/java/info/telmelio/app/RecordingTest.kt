/*
 * Robolectric tests that record through MainActivity and RecordingService. ShadowAudioRecord is
 * fed a synthetic tone, and the tests check the saved WAV or M4A file, the session state and the
 * notification. Because the activity only starts the service by intent, deliverServiceIntents
 * drains those intents and runs each one through a single ServiceController; every click helper
 * goes through that path. The M4A choice is written to shared preferences before recording starts,
 * and M4A tests register a pass-through AAC encoder with ShadowMediaCodec. tearDown destroys the
 * service and clears the audio source and codecs, so nothing carries over into the next test.
 */
package info.telmelio.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaFormat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import info.telmelio.app.files.recordingsDir
import info.telmelio.app.preferences.COMPRESS_TO_M4A_PREF
import info.telmelio.app.recording.RecordingService
import info.telmelio.app.ui.RECORDING_PREFERENCES
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<RecordingService>? = null
    /**
     * startId counts up with each delivered command, so every startCommand gets a new id, as
     * Android would give it.
     */
    private var startId = 0

    /** A 440 Hz tone at about real-time pace; after failAfterReads reads it reports a read error. */
    private class ToneSource(private val silent: Boolean = false, private val failAfterReads: Int = Int.MAX_VALUE) :
        ShadowAudioRecord.AudioRecordSource {
        /**
         * reads counts the calls made. sample is a running sample index, so the sine stays
         * continuous from one buffer to the next.
         */
        private var reads = 0
        private var sample = 0L
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Each call sleeps 5 ms, so reads are spread over wall-clock time instead of arriving
            // all at once.
            Thread.sleep(5)
            // With failAfterReads = 20, reads 1 to 20 return data and read 21 returns -3;
            // AudioRecord uses negative results for errors.
            if (++reads > failAfterReads) return -3
            for (i in 0 until sizeInShorts) {
                // The amplitude is 8000 out of 32767. For example, at sample 25 the angle
                // 2π·440·25/44 100 is about 1.567 rad, so the value is about 8000.
                audioData[offsetInShorts + i] = if (silent) 0 else (8000 * sin(2 * Math.PI * 440 * sample++ / 44_100)).toInt().toShort()
            }
            // The silent source fills the buffer with zeros but also reports 0 shorts read, so no
            // audio counts as delivered.
            return if (silent) 0 else sizeInShorts
        }
    }

    @Before fun setUp() {
        resetRecordingStore()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Permissions are granted after launch but before any click.
        // deniedMicrophoneRecordsNothing takes them back.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() {
        // The controller exists only if some intent was delivered, hence the null check.
        service?.destroy()
        scenario.close()
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    /** Hands each intent the app started to the service, as Android would. */
    private fun deliverServiceIntents() {
        // waitForIdle first lets the click's handlers run, so their startService calls are already
        // queued.
        rule.waitForIdle()
        while (true) {
            // nextStartedService removes one intent at a time and returns null once the queue is
            // empty.
            val intent = shadowOf(app).nextStartedService ?: break
            // The first intent creates the service; later intents reuse it, so pause, resume and
            // stop all reach the same instance.
            service = (service ?: Robolectric.buildService(RecordingService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun click(label: String) {
        rule.onNodeWithText(label).performClick()
        deliverServiceIntents()
    }

    private fun useM4a(enabled: Boolean) {
        // commit writes synchronously, so the setting is in place before the record click.
        app.getSharedPreferences(RECORDING_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(COMPRESS_TO_M4A_PREF, enabled).commit()
    }

    @Test fun recordsPausesResumesAndSavesWav() {
        useM4a(false)
        ShadowAudioRecord.setSource(ToneSource())
        click("\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0438\u0434\u0451\u0442")
        rule.onNodeWithText("00:00").assertExists()
        // The test polls the shared session state for up to 5 000 ms until the level rises above
        // 0.2.
        rule.waitUntil(5_000) { info.telmelio.app.recording.RecordingSessionStore.state.value.audioLevel > 0.2f }
        click("\u041f\u0430\u0443\u0437\u0430")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u043d\u0430 \u043f\u0430\u0443\u0437\u0435")
        // The notification offers resume and stop while paused; resume goes through it.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals(listOf("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u0421\u0442\u043e\u043f"), notification.actions.map { it.title.toString() })
        notification.actions[0].actionIntent.send()
        deliverServiceIntents()
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0438\u0434\u0451\u0442")
        // This real sleep lets more tone be recorded after resuming and before stopping.
        Thread.sleep(200)
        click("\u0421\u0442\u043e\u043f")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430", substring = true)
        val file = app.recordingsDir().listFiles()!!.single()
        // A saved name is recording_, then 8 digits, an underscore, 6 digits and .wav.
        assertTrue(file.name.matches(Regex("recording_\\d{8}_\\d{6}\\.wav")))
        rule.waitForText(file.nameWithoutExtension)
        // These 44 bytes are the canonical WAV header, read as little-endian as RIFF stores them.
        val header = ByteBuffer.wrap(RandomAccessFile(file, "r").use { f -> ByteArray(44).also { f.readFully(it) } })
            .order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size at offset 4 is the file length minus 8. The byte rate at offset 28 is 88
        // 200, which is 44 100 samples per second times 2 bytes, as for 16-bit mono. The data size
        // at offset 40 is everything after the 44-byte header.
        assertEquals(file.length() - 8, header.getInt(4).toLong())
        assertEquals(88_200, header.getInt(28))
        assertEquals(file.length() - 44, header.getInt(40).toLong())
        // A file over 10 000 bytes rules out one that holds little more than its header.
        assertTrue(file.length() > 10_000)
    }

    @Test fun recordsM4aThroughTheAacEncoder() {
        useM4a(true)
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024) { input, output -> output.put(input) },
        )
        ShadowAudioRecord.setSource(ToneSource())
        click("\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0438\u0434\u0451\u0442")
        Thread.sleep(300)
        click("\u0421\u0442\u043e\u043f")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430", substring = true)
        val file = app.recordingsDir().listFiles()!!.single()
        assertEquals("m4a", file.extension)
        assertTrue(file.length() >= 512)
        rule.waitForText(file.nameWithoutExtension)
    }

    @Test fun deniedMicrophoneRecordsNothing() {
        // Both permissions are denied after setUp granted them, so the click must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c").performClick()
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The permission request is answered by calling onRequestPermissionsResult directly,
            // with every permission denied.
            activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        rule.waitForText("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443", substring = true)
        // No service intent was ever queued.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun tooShortRecordingIsDropped() {
        useM4a(true)
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024) { input, output -> output.put(input) },
        )
        // This source reports zero shorts on every read, so stopping leaves no file, even with M4A
        // turned on.
        ShadowAudioRecord.setSource(ToneSource(silent = true))
        click("\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u0438\u0434\u0451\u0442")
        click("\u0421\u0442\u043e\u043f")
        rule.waitForText("\u0417\u0430\u043f\u0438\u0441\u044c \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430")
        assertEquals(0, app.recordingsDir().listFiles()!!.size)
    }

    @Test fun engineFailureKeepsThePartialFile() {
        useM4a(false)
        // Read 21 fails after about 20 × 5 ms of tone, and the test never clicks stop. The WAV
        // written up to that point must survive, longer than its 44-byte header.
        ShadowAudioRecord.setSource(ToneSource(failAfterReads = 20))
        click("\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c")
        rule.waitForText("\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0430", substring = true)
        val file = app.recordingsDir().listFiles()!!.single()
        assertTrue(file.length() > 44)
        rule.waitForText(file.nameWithoutExtension)
    }
}
