package info.telmelio.app.network

import info.telmelio.app.app.AppReleaseInfo
import info.telmelio.app.model.ServerTranscriptionUsage
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/*
 * The transcription server's protocol, JSON over HTTPS, the server token sent as a Bearer token:
 *   GET  /v1/health         -> {"token_accepted": true|false, "release": {"package_name",
 *                              "version_name", "version_code", "update_url"} or absent}
 *   GET  /v1/usage          -> {"remaining_seconds": n}
 *   POST /v1/transcriptions -> body: the audio file's bytes, with Content-Type, X-File-Name and
 *                              X-Duration-Ms; answers {"text": "..."}
 * A refusal is an HTTP error status with {"error": {"code": "...", "message": "..."}}, the shape
 * that OpenAI's API answers with too.
 */

const val OPENAI_CHAT_COMPLETIONS_URL = "https://api.openai.com/v1/chat/completions"
private const val OPENAI_MODEL = "gpt-4o-mini"
private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 120_000

class ServerHealth(
    val tokenAccepted: Boolean,
    val release: AppReleaseInfo?,
)

fun fetchServerHealth(serverUrl: String, token: String, cancellation: RequestCancellation): ServerHealth {
    val json = requestJson("$serverUrl/v1/health", token, cancellation)
    val release = json.optJSONObject("release")?.let {
        AppReleaseInfo(
            packageName = it.getString("package_name"),
            versionName = it.getString("version_name"),
            versionCode = it.getLong("version_code"),
            updateUrl = it.getString("update_url"),
        )
    }
    return ServerHealth(json.optBoolean("token_accepted", false), release)
}

fun fetchTranscriptionUsage(serverUrl: String, token: String, cancellation: RequestCancellation): ServerTranscriptionUsage =
    ServerTranscriptionUsage(requestJson("$serverUrl/v1/usage", token, cancellation).getLong("remaining_seconds"))

fun uploadForTranscription(
    serverUrl: String,
    token: String,
    audioFile: File,
    mimeType: String,
    durationMs: Long,
    cancellation: RequestCancellation,
): String = requestJson(
    "$serverUrl/v1/transcriptions",
    token,
    cancellation,
    contentType = mimeType,
    headers = mapOf(
        "X-File-Name" to URLEncoder.encode(audioFile.name, "UTF-8"),
        "X-Duration-Ms" to durationMs.toString(),
    ),
    body = { output -> audioFile.inputStream().use { it.copyTo(output) } },
).getString("text")

/**
 * Sends the task as the system message and the transcript as the user message to OpenAI's chat
 * completions API; answers the first choice's text.
 */
fun requestChatCompletion(apiKey: String, task: String, transcript: String, cancellation: RequestCancellation): String {
    val request = JSONObject()
        .put("model", OPENAI_MODEL)
        .put(
            "messages",
            JSONArray()
                .put(JSONObject().put("role", "system").put("content", task))
                .put(JSONObject().put("role", "user").put("content", transcript)),
        )
    val response = requestJson(
        OPENAI_CHAT_COMPLETIONS_URL,
        apiKey,
        cancellation,
        authenticationSource = AuthenticationSource.OpenAi,
        contentType = "application/json",
        body = { it.write(request.toString().toByteArray(Charsets.UTF_8)) },
    )
    return response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim()
}

/**
 * One request, registered with the cancellation while it runs. A GET without a body, a POST with
 * one. Every failure leaves as a NetworkFailure.
 */
private fun requestJson(
    url: String,
    bearerToken: String,
    cancellation: RequestCancellation,
    authenticationSource: AuthenticationSource = AuthenticationSource.Server,
    contentType: String? = null,
    headers: Map<String, String> = emptyMap(),
    body: ((OutputStream) -> Unit)? = null,
): JSONObject {
    val connection = try {
        URL(url).openConnection() as HttpURLConnection
    } catch (error: Exception) {
        throw classifyNetworkFailure(error)
    }
    cancellation.register(connection)
    try {
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        if (bearerToken.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $bearerToken")
        headers.forEach(connection::setRequestProperty)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.setChunkedStreamingMode(64 * 1024)
            connection.outputStream.use(body)
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            val error = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull()
            throw networkFailureFromHttp(
                status,
                error?.optString("code").orEmpty(),
                error?.optString("message").orEmpty(),
                authenticationSource,
            )
        }
        return JSONObject(text)
    } catch (error: Throwable) {
        throw if (cancellation.isCancelled) NetworkFailure(NetworkFailureKind.Cancelled, "Запрос отменён", error)
        else classifyNetworkFailure(error)
    } finally {
        cancellation.unregister(connection)
        connection.disconnect()
    }
}
