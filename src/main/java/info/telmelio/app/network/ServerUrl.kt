/*
 * Turns a typed server address into a full URL, keeping a given http or https scheme and otherwise
 * picking one from the host.
 */
package info.telmelio.app.network

import java.util.Locale

fun normalizeServerUrl(rawUrl: String): String {
    val trimmed = rawUrl.trim().trimEnd('/')
    if (trimmed.isBlank()) return ""
    if (trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    ) {
        return trimmed
    }

    val host = trimmed.substringBefore('/').substringBefore(':').lowercase(Locale.US)
    val isLocalOrPrivate = host == "localhost" ||
        host == "127.0.0.1" ||
        host.startsWith("192.168.") ||
        host.startsWith("10.") ||
        host.matches(Regex("""172\.(1[6-9]|2\d|3[0-1])\..*"""))
    val scheme = if (isLocalOrPrivate) "http://" else "https://"
    return "$scheme$trimmed"
}
