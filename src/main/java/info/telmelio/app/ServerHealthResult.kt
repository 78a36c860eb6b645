package info.telmelio.app

import info.telmelio.app.app.AppReleaseInfo
import info.telmelio.app.model.ServerConnectionState

/**
 * Connection state of a server check together with the release info it reported, if any.
 */
internal data class ServerHealthResult(
    val connection: ServerConnectionState,
    val release: AppReleaseInfo?,
)
