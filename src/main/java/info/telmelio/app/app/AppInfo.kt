/*
 * Reads this package's version from the package manager into an InstalledAppVersion, and formats
 * it as a label; a null versionName becomes "?".
 */
package info.telmelio.app.app

import android.content.Context
import android.os.Build

fun Context.installedAppVersion(): InstalledAppVersion {
    val info = packageManager.getPackageInfo(packageName, 0)
    // Older APIs lack longVersionCode, so widen the int code.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
    return InstalledAppVersion(
        packageName = packageName,
        versionName = info.versionName ?: "?",
        versionCode = code,
    )
}

fun Context.appVersionLabel(): String {
    val version = installedAppVersion()
    return "Версия ${version.versionName} (${version.versionCode})"
}
