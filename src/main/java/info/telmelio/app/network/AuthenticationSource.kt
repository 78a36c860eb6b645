/*
 * Tells which credential an HTTP failure relates to; only the Unauthorized message depends on it.
 */
package info.telmelio.app.network

enum class AuthenticationSource {
    Server,
    OpenAi
}
