package info.telmelio.app

import info.telmelio.app.model.Recording

/**
 * Returns null for every recording, so transcript rows are keyed by position.
 */
object TranscriptsPanelItemsDefaultKey : Function1<Recording, Nothing?> {
    override fun invoke(recording: Recording) = null
}
