/*
 * Maps a list index to a content type by applying the given function to the recording at that
 * index.
 */
package info.telmelio.app

import info.telmelio.app.model.Recording

class TranscriptsPanelItemContentType(
    private val contentType: (Recording) -> Any?,
    private val items: List<Recording>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
