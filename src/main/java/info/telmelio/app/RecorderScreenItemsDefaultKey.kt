package info.telmelio.app

import info.telmelio.app.model.Recording

/**
 * Returns null for every recording, so rows fall back to position-based keys.
 */
object RecorderScreenItemsDefaultKey : Function1<Recording, Nothing?> {
    override fun invoke(recording: Recording) = null
}
