/*
 * Turns low-level exceptions and HTTP error responses into NetworkFailure, an Exception that
 * carries a NetworkFailureKind and a user-facing message, plus the status code for HTTP cases.
 * classifyNetworkFailure maps thrown errors by type and passes an existing NetworkFailure through
 * untouched, so classifying the same error twice gives the same result. networkFailureFromHttp
 * first picks a kind from the status code and the server error code. It then picks a message from
 * that kind and the authentication source.
 */
package info.telmelio.app.network

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class NetworkFailure(
    val kind: NetworkFailureKind,
    message: String,
    cause: Throwable? = null,
    val httpCode: Int? = null
) : Exception(message, cause) {
    /**
     * True only for Offline failures; every other kind, Timeout included, reports false.
     */
    val canRetrySafely: Boolean
        get() = kind == NetworkFailureKind.Offline
}

fun classifyNetworkFailure(error: Throwable): NetworkFailure = when (error) {
    is NetworkFailure -> error
    is UnknownHostException,
    is ConnectException,
    is NoRouteToHostException -> NetworkFailure(
        NetworkFailureKind.Offline,
        "Нет соединения с сетью. Запрос будет повторён.",
        error
    )
    is SocketTimeoutException -> NetworkFailure(
        NetworkFailureKind.Timeout,
        "Сервер не ответил вовремя. Повторите запрос.",
        error
    )
    is InterruptedIOException,
    is InterruptedException -> NetworkFailure(
        NetworkFailureKind.Cancelled,
        "Запрос отменён",
        error
    )
    else -> NetworkFailure(
        NetworkFailureKind.InvalidResponse,
        error.message ?: "Не удалось обработать ответ сервера",
        error
    )
}

fun networkFailureFromHttp(
    responseCode: Int,
    serverCode: String,
    message: String,
    authenticationSource: AuthenticationSource = AuthenticationSource.Server
): NetworkFailure {
    // Branch order settles overlaps: a 500 with server code "rate_limit" becomes QuotaExceeded
    // rather than Server, and a 429 with a quota code stays RateLimited.
    val kind = when {
        responseCode == 401 || responseCode == 403 -> NetworkFailureKind.Unauthorized
        responseCode == 413 || serverCode == "audio_file_too_large" -> NetworkFailureKind.PayloadTooLarge
        responseCode == 429 -> NetworkFailureKind.RateLimited
        serverCode.contains("quota", ignoreCase = true) ||
            serverCode.contains("limit", ignoreCase = true) -> NetworkFailureKind.QuotaExceeded
        responseCode >= 500 -> NetworkFailureKind.Server
        else -> NetworkFailureKind.InvalidResponse
    }
    val userMessage = when (kind) {
        NetworkFailureKind.Unauthorized -> when (authenticationSource) {
            AuthenticationSource.OpenAi ->
                "OpenAI API key неверный или больше не действует. Проверьте и сохраните ключ в настройках."
            AuthenticationSource.Server -> when (serverCode) {
                "missing_token" ->
                    "Токен сервера не сохранён. Откройте личный кабинет на transcribe.example, скопируйте токен и сохраните его в настройках приложения."
                "invalid_token" ->
                    "Токен сервера больше не действует. Откройте личный кабинет на transcribe.example, скопируйте текущий токен и сохраните его в настройках приложения."
                else ->
                    "Не удалось войти на сервер. Проверьте токен в личном кабинете transcribe.example и сохраните его в настройках приложения."
            }
        }
        NetworkFailureKind.PayloadTooLarge -> "Файл слишком большой"
        NetworkFailureKind.RateLimited -> "Слишком много запросов. Повторите позже."
        NetworkFailureKind.QuotaExceeded -> message.ifBlank { "Недостаточно доступных минут" }
        NetworkFailureKind.Server -> message.ifBlank { "Сервер временно недоступен" }
        else -> message.ifBlank {
            serverCode.takeIf { it.isNotBlank() }
                ?.let { "Сервер вернул ошибку: $it" }
                ?: "Сервер вернул HTTP $responseCode"
        }
    }
    // No cause is attached here; httpCode keeps the raw status for callers.
    return NetworkFailure(kind, userMessage, httpCode = responseCode)
}
