package info.telmelio.app.network

class NetworkFailure(
    val kind: NetworkFailureKind,
    message: String,
    cause: Throwable? = null,
    val httpCode: Int? = null
) : Exception(message, cause) {
    /**
     * Only Offline counts as retryable; every other kind, including Timeout and RateLimited,
     * yields false.
     */
    val canRetrySafely: Boolean
        get() = kind == NetworkFailureKind.Offline
}
