package info.telmelio.app

import info.telmelio.app.model.Recording

/**
 * Returns null for every recording; RecorderScreen passes it as the rows' content type.
 */
object RecorderScreenItemsDefaultKey : Function1<Recording, Nothing?> {
    override fun invoke(recording: Recording) = null
}
