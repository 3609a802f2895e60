package app.unroll.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.unroll.AppState
import app.unroll.core.FrameAspect
import app.unroll.core.FrameOptions
import app.unroll.core.FrameStyle
import app.unroll.core.ShotMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Share and Save actions of the frame studio's top bar. Both launch on [scope];
 * Save is disabled while a save is in progress.
 */
@Composable
private fun RowScope.FrameTopBarActions(
    scope: CoroutineScope,
    context: Context,
    image: Bitmap,
    meta: ShotMeta?,
    app: AppState,
    options: MutableState<FrameOptions>,
    place: MutableState<*>,
    saving: MutableState<Boolean>,
) {
    // Each tap launches its own coroutine on scope, even while an earlier share is still running.
    IconButton(
        icon = Ph.share, contentDescription = "Share",
        onClick = { scope.launch { shareFrame(context, image, meta, app, options, place) } },
    )
    // Label and enabled both read saving, so while it is true the button shows "Saving…" and
    // ignores taps, which keeps saves from overlapping.
    TextAction(
        label = if (saving.value) "Saving…" else "Save",
        bold = true,
        enabled = !saving.value,
        onClick = { scope.launch { saveFrame(app, saving, image, meta, options, place, context) } },
    )
}

// Locked styles open the paywall instead of being applied.
private fun applyStyle(locked: Boolean, app: AppState, style: FrameStyle, options: MutableState<FrameOptions>) {
    // A locked style leaves options unchanged, and copy keeps every other field.
    if (locked) app.showPaywall = true else options.value = options.value.copy(style = style)
}

private fun applyAspect(aspect: FrameAspect, options: MutableState<FrameOptions>) {
    // Assigning a new copy, rather than mutating the old value, is what notifies readers of this
    // state.
    options.value = options.value.copy(aspect = aspect)
}
