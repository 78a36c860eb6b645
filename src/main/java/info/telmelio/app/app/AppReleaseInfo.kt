package info.telmelio.app.app

import java.net.URI

/**
 * A reported release; availableUpdate accepts it only after checking updateUrl.
 */
data class AppReleaseInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val updateUrl: String,
)

/**
 * Returns [remote] only if it is a newer build of the installed package whose update URL
 * points exactly at the official https download page; otherwise null.
 */
fun availableUpdate(
    installed: InstalledAppVersion,
    remote: AppReleaseInfo?,
): AppReleaseInfo? {
    remote ?: return null
    if (remote.packageName != installed.packageName) return null
    if (remote.versionCode <= installed.versionCode) return null
    // A malformed URL makes URI throw, which counts as no update.
    val url = runCatching { URI(remote.updateUrl) }
        .getOrNull() ?: return null
    if (url.scheme != "https") return null
    if (url.host != "downloads.example") return null
    // -1 means no explicit port and 443 is the https default, so both reach the same endpoint.
    if (url.port !in listOf(-1, 443)) return null
    if (url.userInfo != null || url.query != null || url.fragment != null) return null
    if (url.path != "/download") return null
    return remote
}

fun updateAfterHealthCheck(
    installed: InstalledAppVersion,
    serverUrl: String,
    remote: AppReleaseInfo?,
): AppReleaseInfo? {
    // A blank server URL suppresses any update, whatever remote reports.
    if (serverUrl.isBlank()) return null
    return availableUpdate(installed, remote)
}
