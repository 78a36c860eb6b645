/*
 * Draws one row of a lazy list of recordings. Given a row index, it looks up the recording, checks
 * whether its path equals the playing or transcribing path, and draws RecordingListItem with those
 * flags. The change state of the scope and index is first merged into dirty bits, and the row's
 * work is skipped when shouldExecute declines. The click handler is a RecorderScreenRecordingClick
 * kept in the composer's remembered slot and rebuilt only when the callback or the recording
 * changes.
 */
package info.telmelio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import info.telmelio.app.model.Recording

class RecorderScreenItemContent(
    private val items: List<Recording>,
    private val playingPath: String?,
    private val transcribingPath: String?,
    private val onRecordingClick: (Recording) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Merge the change state of the scope and index into the dirty bits unless the caller already did.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or
                    if (composer.changed(it)) {
                        4
                    } else {
                        2
                    }
        }
        if ((changed and 48) == 0) {
            dirty = dirty or
                    if (composer.changed(index)) {
                        32
                    } else {
                        16
                    }
        }
        // Worked case: with changed 0 and neither the scope nor the index changed, dirty is 2 or
        // 16 = 18, and 18 and 147 is 18, not 146, so the first argument is true.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must lie within items; one past the end throws.
            val recording = items[index]
            // This replace group is closed by endReplaceGroup below, and the two calls must stay
            // paired on the executing path.
            composer.startReplaceGroup(2062471722)
            sourceInformation(composer, "CN(recording)*1816@69091L31,1812@68831L317:MainActivity.kt#pw3jgx")
            // Rows are matched by path string alone, so two recordings that share a path would
            // both be flagged.
            val isPlaying = recording.path == playingPath
            val isTranscribing = recording.path == transcribingPath
            sourceInformationMarkerStart(composer, -764744613, "CC(remember):MainActivity.kt#9igjgp")
            // Reuse the remembered click handler unless the callback or the recording changed.
            val invalid = composer.changed(onRecordingClick) or composer.changedInstance(recording)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is stored in this slot yet, as on the row's first
            // composition, so a handler is built then as well.
            if (invalid || remembered === Composer.Empty) {
                remembered = RecorderScreenRecordingClick(onRecordingClick, recording)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onRecordingClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing changed as 0 gives RecordingListItem no change bits, so it has to compare
            // its own arguments.
            RecordingListItem(
                recording = recording,
                isCurrentlyPlaying = isPlaying,
                isTranscribing = isTranscribing,
                onClick = onRecordingClick,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the content already in this group is kept unchanged.
            composer.skipToGroupEnd()
        }
    }
}
