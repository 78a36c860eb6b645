/*
 * Rounds a duration up to whole seconds, never below one: 1001 ms gives 2, 0 ms gives 1.
 */
package info.telmelio.app.quota

import kotlin.math.ceil

internal fun audioSecondsForQuota(durationMs: Long): Long =
    ceil(durationMs.coerceAtLeast(1) / 1000.0).toLong().coerceAtLeast(1)
