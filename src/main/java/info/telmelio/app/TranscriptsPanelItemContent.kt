/*
 * Draws one row of a lazy list of transcripts. Given a row index, it looks up the recording and
 * draws TranscriptListItem with two handlers, one for opening the transcript and one for the
 * prompt builder. The scope and index change state is first merged into dirty bits, and the row's
 * work is skipped when shouldExecute declines. Each handler is kept in its own remembered slot,
 * read one after the other, and rebuilt only when its callback or the transcript changes.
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

class TranscriptsPanelItemContent(
    private val items: List<Recording>,
    private val onTranscriptClick: (Recording) -> Unit,
    private val onPromptBuilderClick: (Recording) -> Unit,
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
            // The index must lie within items; an index past the end throws.
            val transcript = items[index]
            // This replace group is closed by endReplaceGroup below, and the two calls must stay
            // paired on the executing path.
            composer.startReplaceGroup(1912996298)
            sourceInformation(
                composer,
                "CN(recording)*2266@83966L32,2267@84047L35,2264@83865L239:MainActivity.kt#pw3jgx"
            )
            sourceInformationMarkerStart(composer, -908118742, "CC(remember):MainActivity.kt#9igjgp")
            // Reuse the remembered click handlers unless the callback or the transcript changed.
            val transcriptClickInvalid = composer.changed(onTranscriptClick) or composer.changedInstance(transcript)
            var rememberedTranscriptClick = composer.rememberedValue()
            // Composer.Empty means the slot is still unused, as on the first composition, so a
            // handler is created then too.
            if (transcriptClickInvalid || rememberedTranscriptClick === Composer.Empty) {
                rememberedTranscriptClick = TranscriptsPanelTranscriptClick(onTranscriptClick, transcript)
                composer.updateRememberedValue(rememberedTranscriptClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onTranscriptClick = rememberedTranscriptClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Remembered values are read in slot order, so this second block must stay after the
            // first or each handler would get the other's stored object.
            sourceInformationMarkerStart(composer, -908116147, "CC(remember):MainActivity.kt#9igjgp")
            val promptBuilderClickInvalid =
                composer.changed(onPromptBuilderClick) or composer.changedInstance(transcript)
            var rememberedPromptBuilderClick = composer.rememberedValue()
            // The same rule applies here: a change in either the prompt-builder callback or the
            // transcript replaces the stored handler.
            if (promptBuilderClickInvalid || rememberedPromptBuilderClick === Composer.Empty) {
                rememberedPromptBuilderClick = TranscriptsPanelPromptBuilderClick(onPromptBuilderClick, transcript)
                composer.updateRememberedValue(rememberedPromptBuilderClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onPromptBuilderClick = rememberedPromptBuilderClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Passing changed as 0 gives TranscriptListItem no change bits, so it has to compare
            // its own arguments.
            TranscriptListItem(
                recording = transcript,
                onClick = onTranscriptClick,
                onPromptBuilderClick = onPromptBuilderClick,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the row's existing content is kept unchanged.
            composer.skipToGroupEnd()
        }
    }
}
