/*
 * Possible states of the server connection check, from unchecked to offline.
 */
package info.telmelio.app.model

enum class ServerConnectionStatus {
    NotChecked,
    NotConfigured,
    Checking,
    Connected,
    NeedsSetup,
    Offline
}
