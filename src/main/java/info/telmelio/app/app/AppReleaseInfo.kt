package info.telmelio.app.app

/**
 * A reported release; availableUpdate accepts it only after checking updateUrl.
 */
data class AppReleaseInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val updateUrl: String,
)
