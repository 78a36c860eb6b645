/*
 * Ready-made ServerConnectionState values used by settings: two fixed constants cover the
 * unchecked and unconfigured cases, and two functions build Checking and Offline states that carry
 * the server URL in details.
 */
package info.telmelio.app.model

val ServerConnectionNotChecked = ServerConnectionState(
    status = ServerConnectionStatus.NotChecked,
    label = "не проверен",
    details = "Проверка запустится автоматически.",
    statusMessage = "Статус сервера не проверен"
)
val ServerConnectionNotConfigured = ServerConnectionState(
    status = ServerConnectionStatus.NotConfigured,
    label = "адрес не задан",
    details = "Укажите URL сервера в настройках.",
    statusMessage = "Адрес сервера не задан"
)

fun checkingServerConnection(serverUrl: String): ServerConnectionState {
    return ServerConnectionState(
        status = ServerConnectionStatus.Checking,
        label = "проверка...",
        details = serverUrl,
        statusMessage = "Проверяю подключение к серверу"
    )
}

/**
 * The details line joins the URL and the error message; a Throwable without a message gets fixed
 * fallback text instead.
 */
fun offlineServerConnection(serverUrl: String, error: Throwable): ServerConnectionState {
    return ServerConnectionState(
        status = ServerConnectionStatus.Offline,
        label = "нет связи",
        details = "$serverUrl: ${error.message ?: "ошибка подключения"}",
        statusMessage = "Сервер недоступен"
    )
}
