/*
 * Failure categories; only Offline makes NetworkFailure.canRetrySafely true.
 */
package info.telmelio.app.network

enum class NetworkFailureKind {
    Offline,
    Timeout,
    Unauthorized,
    QuotaExceeded,
    RateLimited,
    PayloadTooLarge,
    Server,
    InvalidResponse,
    Cancelled
}
