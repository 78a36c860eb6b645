/*
 * Lets one cancel() call disconnect every HTTP connection a request has registered, and makes
 * later register() or throwIfCancelled() calls fail with a Cancelled NetworkFailure.
 */
package info.telmelio.app.network

import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeping connections in a registry lets cancellation disconnect in-flight requests.
 */
class RequestCancellation {
    private val cancelled = AtomicBoolean(false)
    private val connections = CopyOnWriteArraySet<HttpURLConnection>()

    @Throws(NetworkFailure::class)
    fun register(connection: HttpURLConnection) {
        // The caller's connection is disconnected before throwing, so it is not left open.
        if (cancelled.get()) {
            connection.disconnect()
            throw NetworkFailure(NetworkFailureKind.Cancelled, "Запрос отменён")
        }
        connections += connection
        // cancel() may have run between the first check and the add
        if (cancelled.get()) {
            connections -= connection
            connection.disconnect()
            throw NetworkFailure(NetworkFailureKind.Cancelled, "Запрос отменён")
        }
    }

    fun unregister(connection: HttpURLConnection) {
        connections -= connection
    }

    fun cancel() {
        // compareAndSet lets only the first cancel() run the disconnect pass; later calls do
        // nothing.
        if (cancelled.compareAndSet(false, true)) {
            // Iteration uses a snapshot, so a connection added during this loop is handled by
            // register()'s second check.
            connections.forEach { it.disconnect() }
            connections.clear()
        }
    }

    fun throwIfCancelled() {
        if (cancelled.get()) throw NetworkFailure(NetworkFailureKind.Cancelled, "Запрос отменён")
    }

    val isCancelled: Boolean
        get() = cancelled.get()
}
