/*
 * Holds one shared, pre-built instance of every composable lambda the activity's UI uses that
 * captures no outside values, so composables receive the same object on each recomposition instead
 * of a fresh allocation. Each field without a receiver passes its body to composableLambdaInstance
 * with its own fixed integer key and tracked set to false, then casts
 * the result to the function type its call site expects. Fields with a RowScope receiver are typed
 * directly instead: a ComposableLambdaImpl cannot be cast to a receiver lambda. Most fields emit a
 * single Text. RowScope fields fit slots that supply a row, and the others fit slots without one. Only the
 * themed wrapper reads another field, so its position relative to the RecorderApp field matters.
 */
package info.telmelio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import info.telmelio.app.model.AppSection
import info.telmelio.app.model.Recording
import info.telmelio.app.model.RecordingType
import info.telmelio.app.model.ServerConnectionState
import info.telmelio.app.model.ServerConnectionStatus
import info.telmelio.app.ui.theme.AIDictaphoneTheme

/**
 * Shared composable lambdas (button labels, dialog titles and the screen preview) used by MainActivity.kt.
 */
internal object `ComposableSingletons$MainActivityKt` {

	/**
	 * Calls RecorderApp with no arguments, so nothing reaches the app through this lambda;
	 * whatever input it uses comes from RecorderApp itself or from the composition it runs in.
	 */
	internal val recorderApp = composableLambdaInstance(
		-827201610, false,
		@Composable { RecorderApp() }
	) as @Composable () -> Unit

	/**
	 * Puts the RecorderApp lambda above inside AIDictaphoneTheme, so the typography and colors the
	 * app reads from MaterialTheme resolve from that theme. It must stay below the field it
	 * references, because object properties are initialized in declaration order.
	 */
	internal val themedRecorderApp = composableLambdaInstance(
		1438850215, false,
		@Composable { AIDictaphoneTheme(content = recorderApp) }
	) as @Composable () -> Unit

	/**
	 * The RowScope receiver makes the type RowScope.() -> Unit. The lambda can therefore be
	 * passed only to slots typed that way, and its Text is laid out as a child of the caller's
	 * row.
	 */
	internal val updateAppLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435")
	}

	internal val settingsSymbol = composableLambdaInstance(
		497631155, false,
		@Composable {
			// The style is read from MaterialTheme.typography at composition time, so the symbol's
			// size follows whichever theme encloses the call site rather than a fixed value.
			Text(
				text = "\u2699",
				style = MaterialTheme.typography.titleLarge
			)
		}
	) as @Composable () -> Unit

	internal val cancelTranscriptionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Uses titleMedium, a smaller style than the titleLarge symbol above, so the two
		// differ in size under any theme that keeps the usual type scale.
		Text(
			text = "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044e",
			style = MaterialTheme.typography.titleMedium
		)
	}

	/**
	 * The next field holds identical text but is a separate instance with its own key. Editing one
	 * leaves the other unchanged, so a wording change has to be made in both.
	 */
	internal val selectedRecordingsSectionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043f\u0438\u0441\u0438")
	}

	internal val recordingsSectionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043f\u0438\u0441\u0438")
	}

	/**
	 * Same pairing as above: the following field repeats this text as an independent instance, and
	 * the two must be kept in step by hand.
	 */
	internal val selectedPlannerSectionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0449\u0438\u043a")
	}

	internal val plannerSectionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0449\u0438\u043a")
	}

	/**
	 * This exact label recurs in several later fields, one of which also sets maxLines. Each is
	 * independent, so renaming it means updating every copy.
	 */
	internal val closeSettingsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
	}

	internal val settingsTitle = composableLambdaInstance(
		-1537877571, false,
		@Composable {
			// Typed without a receiver, so it fits title or label slots that do not provide
			// RowScope. Passing it where a RowScope.() -> Unit is required would not type-check.
			Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
		}
	) as @Composable () -> Unit

	internal val privacyLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c")
	}

	internal val termsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0423\u0441\u043b\u043e\u0432\u0438\u044f")
	}

	internal val promptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041f\u0440\u043e\u043c\u0442")
	}

	internal val apiKeyFieldLabel = composableLambdaInstance(
		1358218493, false,
		@Composable {
			// The only label here written as plain ASCII; the others are built from Unicode
			// escapes. Both forms compile to ordinary strings with no runtime difference.
			Text("OpenAI API key")
		}
	) as @Composable () -> Unit

	internal val saveApiKeyLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Row-content text only. Any action tied to it belongs to whatever composable receives
		// this slot, since the lambda itself carries no callback.
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c API key")
	}

	internal val serverTokenFieldLabel = composableLambdaInstance(
		548674950, false,
		@Composable {
			// A receiver-less label slot like the API key label above, kept as a separate instance
			// so each field can be relabeled on its own.
			Text("\u0422\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430")
		}
	) as @Composable () -> Unit

	internal val saveServerTokenLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u043e\u043a\u0435\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430")
	}

	internal val serverUrlFieldLabel = composableLambdaInstance(
		700466789, false,
		@Composable {
			Text("\u0410\u0434\u0440\u0435\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430")
		}
	) as @Composable () -> Unit

	internal val saveServerUrlLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Identical text appears in later fields, and one of them also limits it to one line.
		// They are distinct instances and do not share edits.
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
	}

	internal val checkServerLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Only supplies the label. Whatever the button triggers is wired at the call site, not
		// here.
		Text("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c")
	}

	internal val resetServerUrlLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// The label is a literal rather than text built from any server setting, so it reads
		// the same whatever server value the screen currently holds.
		Text("\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u043d\u0430 api.recorder.example")
	}

	/**
	 * An empty body emits no UI at all. Passing it fills a slot that must be non-null while
	 * leaving that area blank.
	 */
	internal val emptyActionsConfirmButton = composableLambdaInstance(
		651356162, false,
		@Composable {}
	) as @Composable () -> Unit

	internal val closeActionsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
	}

	internal val renameLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c")
	}

	internal val typeAndTagsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Row content with default style and no line limit, so a narrow row can wrap this
		// label onto more lines.
		Text("\u0422\u0438\u043f \u0438 \u0442\u0435\u0433\u0438")
	}

	internal val exportTranscriptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044e")
	}

	internal val exportAudioLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0430\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b")
	}

	internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Color comes from MaterialTheme.colorScheme.error at composition time, so it changes
		// with the enclosing theme's scheme instead of being a fixed color.
		Text(
			text = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
			color = MaterialTheme.colorScheme.error
		)
	}

	internal val sendLargeTranscriptionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c")
	}

	internal val cancelLargeTranscriptionLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}

	internal val largeTranscriptionTitle = composableLambdaInstance(
		1205605174, false,
		@Composable {
			// A receiver-less title slot. With no maxLines set, long text can wrap inside whatever
			// container shows it.
			Text("\u0411\u043e\u043b\u044c\u0448\u0430\u044f \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u0431\u0430\u0446\u0438\u044f")
		}
	) as @Composable () -> Unit

	internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Same text and error coloring as the earlier field with this content, but a separate
		// instance, so restyling one does not restyle the other.
		Text(
			text = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
			color = MaterialTheme.colorScheme.error
		)
	}

	internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}

	internal val deleteTitle = composableLambdaInstance(
		-1517636327, false,
		@Composable {
			// Title text only. The choices offered alongside it come from separate RowScope fields
			// passed to other slots.
			Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c?")
		}
	) as @Composable () -> Unit

	internal val saveNameLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
	}

	internal val cancelRenameLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// One of several identical-text fields spread through the object. Each call site picks
		// its own instance, so which copy a dialog uses is decided there.
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}

	internal val renameTitle = composableLambdaInstance(
		-1317543044, false,
		@Composable {
			// A receiver-less title. It pairs with the field-label lambda that follows, though
			// nothing in this object ties the two together.
			Text("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c")
		}
	) as @Composable () -> Unit

	internal val recordingNameFieldLabel = composableLambdaInstance(
		-1738732647, false,
		@Composable {
			Text("\u0418\u043c\u044f \u0437\u0430\u043f\u0438\u0441\u0438")
		}
	) as @Composable () -> Unit

	internal val saveTypeAndTagsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
	}

	internal val cancelTypeAndTagsLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}

	internal val tagsFieldLabel = composableLambdaInstance(
		-1820024547, false,
		@Composable {
			// A label only. Any splitting of the entered text is done by the code that reads the
			// field, not by this lambda.
			Text("\u0422\u0435\u0433\u0438 \u0447\u0435\u0440\u0435\u0437 \u0437\u0430\u043f\u044f\u0442\u0443\u044e")
		}
	) as @Composable () -> Unit

	internal val aiTaskLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// maxLines = 1 keeps the label on one line, and with Text's default overflow any text
		// that does not fit is clipped rather than wrapped.
		Text(
			text = "\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u0418\u0418",
			maxLines = 1
		)
	}

	internal val txtFileLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Also limited to one line, so in a narrow row the end of the label is cut off instead
		// of pushing the row taller.
		Text(
			text = "\u0424\u0430\u0439\u043b .txt",
			maxLines = 1
		)
	}

	internal val closeTranscriptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text(
			text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
			maxLines = 1
		)
	}

	internal val saveTranscriptLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text(
			text = "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
			maxLines = 1
		)
	}

	/**
	 * A second empty body, separate from the earlier one, so the two slots it fills can be changed
	 * independently.
	 */
	internal val emptyTranscriptConfirmButton = composableLambdaInstance(
		1062256429, false,
		@Composable {}
	) as @Composable () -> Unit

	internal val primaryTranscriptFieldLabel = composableLambdaInstance(
		-4294536, false,
		@Composable {
			// Receiver-less label. Together with the next field, it gives two distinct headings
			// that can sit in different slots of the same view.
			Text("\u041f\u0435\u0440\u0432\u0438\u0447\u043d\u0430\u044f \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044f")
		}
	) as @Composable () -> Unit

	internal val aiResultHeading = composableLambdaInstance(
		710518973, false,
		@Composable {
			Text("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0418\u0418")
		}
	) as @Composable () -> Unit

	internal val useAiResultLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c")
	}

	internal val closeAiResultLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
	}

	internal val promptBuilderTitle = composableLambdaInstance(
		-1451603052, false,
		@Composable {
			// Even without a row receiver, maxLines = 1 still holds, so the heading stays one line
			// high in any container.
			Text(
				text = "\u041f\u0440\u043e\u043c\u0442 \u0434\u043b\u044f \u0418\u0418",
				maxLines = 1
			)
		}
	) as @Composable () -> Unit

	internal val promptSizeFieldLabel = composableLambdaInstance(
		-401641951, false,
		@Composable {
			// Text only. This lambda sets no limit on what the field it labels accepts, so any
			// length check lives in the code handling that input.
			Text("\u041e\u0431\u044a\u0435\u043c \u043f\u0440\u043e\u043c\u0442\u0430, \u0434\u043e 1000 \u0437\u043d\u0430\u043a\u043e\u0432")
		}
	) as @Composable () -> Unit

	internal val keyTaskFieldLabel = composableLambdaInstance(
		-1373931126, false,
		@Composable {
			Text("\u041a\u043b\u044e\u0447\u0435\u0432\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430, \u0434\u043e 200 \u0437\u043d\u0430\u043a\u043e\u0432")
		}
	) as @Composable () -> Unit

	internal val addPointLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Row content for a control. Each use of it shares this one instance, since it
		// captures nothing that could differ between uses.
		Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043f\u0443\u043d\u043a\u0442")
	}

	internal val readyPromptFieldLabel = composableLambdaInstance(
		-1476982042, false,
		@Composable {
			Text("\u0413\u043e\u0442\u043e\u0432\u044b\u0439 \u043f\u0440\u043e\u043c\u0442")
		}
	) as @Composable () -> Unit

	internal val savePromptResultLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442")
	}

	internal val closePromptBuilderLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
	}

	internal val aiProcessingTitle = composableLambdaInstance(
		-30825262, false,
		@Composable {
			// A single-line heading. Overflowing text is clipped, matching the other maxLines = 1
			// labels in this object.
			Text(
				text = "\u0418\u0418 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430",
				maxLines = 1
			)
		}
	) as @Composable () -> Unit

	internal val summaryTaskLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// One of three consecutive row labels with no shared state. Reordering or removing one
		// does not affect the others.
		Text("\u0420\u0435\u0437\u044e\u043c\u0435 \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u0438")
	}

	internal val translationTaskLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u0442\u0435\u043a\u0441\u0442\u0430")
	}

	internal val noteTaskLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		Text("\u0417\u0430\u043c\u0435\u0442\u043a\u0430 \u0438 \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435")
	}

	internal val aiTaskFieldLabel = composableLambdaInstance(
		-784983969, false,
		@Composable {
			Text("\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u0434\u043b\u044f \u0418\u0418")
		}
	) as @Composable () -> Unit

	internal val aiResultFieldLabel = composableLambdaInstance(
		-561668572, false,
		@Composable {
			// A short receiver-less heading, distinct from the longer result heading earlier, each
			// with its own key.
			Text("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442")
		}
	) as @Composable () -> Unit

	internal val openCalendarLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// Supplies only the label. Whatever this control opens or does is decided by the
		// composable that receives the slot.
		Text("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044c")
	}

	internal val cancelAiProcessingLabel: @Composable RowScope.() -> Unit = @Composable fun RowScope.() {
		// The last of the identical-text row labels. Like the others, it is its own instance
		// and must be edited separately.
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}

	// Preview of the recordings screen with a connected server and one sample recording.
	internal val recorderScreenPreview = composableLambdaInstance(
		-580664538, false,
		@Composable {
			// Every argument is positional, so reordering RecorderScreen's parameters would
			// silently misassign values of matching types: the three false flags after 0f and the
			// eleven no-op callbacks are only told apart by position. The callbacks do nothing, so
			// interactions in the preview have no effect. The recording's timestamp comes from
			// System.currentTimeMillis(), so it changes each time the preview is composed.
			RecorderScreen(
				AppSection.Recordings,
				null,
				false,
				false,
				0L,
				0f,
				false,
				false,
				false,
				"Готов к записи",
				ServerConnectionState(
					ServerConnectionStatus.Connected,
					"подключен",
					"https://api.recorder.example",
					"Сервер подключен"
				),
				null,
				listOf(
					Recording(
						1L,
						"preview",
						"Идея для приложения",
						RecordingType.Idea,
						listOf("важное", "ИИ"),
						System.currentTimeMillis(),
						153600L,
						61000L,
						"Пример транскрипта записи."
					)
				),
				null,
				null,
				"",
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{},
				{}
			)
		}
	) as @Composable () -> Unit
}
