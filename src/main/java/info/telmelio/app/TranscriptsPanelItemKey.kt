/*
 * Maps an index to the key the given function gives for the recording there; out-of-range indexes
 * throw.
 */
package info.telmelio.app

import info.telmelio.app.model.Recording

class TranscriptsPanelItemKey(
    private val key: (Recording) -> Any,
    private val items: List<Recording>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
