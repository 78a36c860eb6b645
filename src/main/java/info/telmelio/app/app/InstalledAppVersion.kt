/*
 * Installed package identity and build number used to judge remote releases.
 */
package info.telmelio.app.app

data class InstalledAppVersion(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
)
