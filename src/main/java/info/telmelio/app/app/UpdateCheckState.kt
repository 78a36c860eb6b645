/*
 * Tracks update checks by generation: invalidate bumps the counter and clears the offer, and
 * complete applies a result only while its request generation still matches.
 */
package info.telmelio.app.app

data class UpdateCheckState(
    val generation: Long = 0,
    val availableUpdate: AppReleaseInfo? = null,
) {
    fun invalidate(): UpdateCheckState =
        copy(generation = generation + 1, availableUpdate = null)

    fun accepts(requestGeneration: Long): Boolean =
        generation == requestGeneration

    fun complete(
        requestGeneration: Long,
        installed: InstalledAppVersion,
        serverUrl: String,
        remote: AppReleaseInfo?,
    ): UpdateCheckState =
        if (accepts(requestGeneration)) {
            copy(
                availableUpdate = updateAfterHealthCheck(
                    installed = installed,
                    serverUrl = serverUrl,
                    remote = remote,
                ),
            )
        } else {
            // A superseded request leaves state unchanged, e.g. generation 2 ignores a reply
            // tagged 1.
            this
        }
}
