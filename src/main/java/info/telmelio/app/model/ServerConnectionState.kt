/*
 * Immutable snapshot of the server connection status with a user-facing label, details and
 * message.
 */
package info.telmelio.app.model

data class ServerConnectionState(
    val status: ServerConnectionStatus,
    val label: String,
    val details: String = "",
    val statusMessage: String = ""
)
