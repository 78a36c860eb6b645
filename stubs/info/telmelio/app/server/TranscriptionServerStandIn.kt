/*
 * Stand-in for the transcription server (speech recognition can't be had here): it keeps tokens
 * with their remaining seconds, refuses missing or unknown tokens, limits the upload size, uses
 * up the quota by audioSecondsForQuota and reports a release. Its "transcript" describes what it
 * received: format, duration and, for WAV, the sound level measured from the samples.
 */
package info.telmelio.app.server

import com.sun.net.httpserver.HttpExchange
import info.telmelio.app.quota.audioSecondsForQuota
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10
import kotlin.math.sqrt
import org.json.JSONObject

class TranscriptionServerStandIn(
    /** token -> remaining seconds */
    val tokens: MutableMap<String, Long> = ConcurrentHashMap(),
    @Volatile var maxUploadBytes: Long = 50L * 1024 * 1024,
    @Volatile var release: JSONObject? = release(versionCode = 2),
    /** Holds each upload's answer back this long, so that it can be cancelled. */
    @Volatile var uploadDelayMs: Long = 0,
) {
    fun handle(exchange: HttpExchange) = exchange.use {
        val token = it.bearerToken()
        when ("${it.requestMethod} ${it.requestURI.path}") {
            "GET /v1/health" -> it.respond(
                200,
                JSONObject().put("status", "ok").put("token_accepted", token in tokens).put("release", release),
            )
            "GET /v1/usage" -> authorized(it, token)?.let { remaining ->
                it.respond(200, JSONObject().put("remaining_seconds", remaining))
            }
            "POST /v1/transcriptions" -> authorized(it, token)?.let { remaining -> transcribe(it, token, remaining) }
            else -> it.respondError(404, "not_found", "Нет такого адреса")
        }
    }

    private fun authorized(exchange: HttpExchange, token: String): Long? {
        val remaining = tokens[token]
        when {
            token.isBlank() -> exchange.respondError(401, "missing_token", "Токен не передан")
            remaining == null -> exchange.respondError(401, "invalid_token", "Токен не найден")
        }
        return remaining
    }

    private fun transcribe(exchange: HttpExchange, token: String, remaining: Long) {
        val audio = exchange.requestBody.use { it.readBytes() }
        if (audio.size > maxUploadBytes) {
            return exchange.respondError(413, "audio_file_too_large", "Файл больше $maxUploadBytes байт")
        }
        val name = URLDecoder.decode(exchange.requestHeaders.getFirst("X-File-Name").orEmpty(), "UTF-8")
        val wav = describeWav(audio)
        val durationMs = wav?.first ?: exchange.requestHeaders.getFirst("X-Duration-Ms")?.toLongOrNull() ?: 0L
        val seconds = audioSecondsForQuota(durationMs)
        if (seconds > remaining) {
            return exchange.respondError(402, "quota_exceeded", "Нужно $seconds с, осталось $remaining с")
        }
        tokens[token] = remaining - seconds
        Thread.sleep(uploadDelayMs)
        val text = String.format(
            Locale.US,
            "Получен файл %s (%s, %d байт), длительность %.1f с%s.",
            name,
            exchange.requestHeaders.getFirst("Content-Type"),
            audio.size,
            durationMs / 1000.0,
            wav?.second?.let { ", уровень %.1f дБFS".format(Locale.US, it) }.orEmpty(),
        )
        exchange.respond(200, JSONObject().put("text", text))
    }

    /** Duration in ms and RMS level in dBFS of a 16-bit PCM WAV, or null for anything else. */
    private fun describeWav(audio: ByteArray): Pair<Long, Double>? {
        if (audio.size < 44 || String(audio, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        val header = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = header.getInt(28).takeIf { it > 0 } ?: return null
        val samples = ByteBuffer.wrap(audio, 44, audio.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sum = 0.0
        for (i in 0 until samples.remaining()) sum += samples[i].toDouble() * samples[i]
        val rms = sqrt(sum / maxOf(1, samples.remaining())) / 32768.0
        return (audio.size - 44L) * 1000 / byteRate to 20 * log10(maxOf(rms, 1e-9))
    }

    companion object {
        fun release(versionCode: Long, versionName: String = "1.$versionCode"): JSONObject = JSONObject()
            .put("package_name", "info.telmelio.app")
            .put("version_name", versionName)
            .put("version_code", versionCode)
            .put("update_url", "https://downloads.example/download")
    }
}
