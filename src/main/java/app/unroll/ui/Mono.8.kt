package app.unroll.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

object Uger {
    val mono = FontFamily.Monospace
    fun data(size: TextUnit, weight: FontWeight = FontWeight.Medium) =
        TextStyle(fontFamily = mono, fontSize = size, fontWeight = weight, letterSpacing = (-0.2).sp)

    /** Color ramp for score / accuracy / pass-mark values. */
    fun scoreColor(c: Colors, pct: Int): Color = when {
        // 85 and up uses ok, 70–84 warn, 50–69 accent, and anything lower, including negatives,
        // danger.
        pct >= 85 -> c.ok
        pct >= 70 -> c.warn
        pct >= 50 -> c.accent
        else -> c.danger
    }
}

object Haptics {
    /**
     * Failures are swallowed so a haptic call never breaks the click handler.
     */
    fun tap(view: View) { try { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (_: Throwable) {} }
    fun tick(view: View) { try { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) } catch (_: Throwable) {} }
    fun confirm(view: View) {
        // CONFIRM exists only from API 30; older devices fall back to a keyboard tap.
        if (Build.VERSION.SDK_INT >= 30) {
            try { view.performHapticFeedback(HapticFeedbackConstants.CONFIRM) } catch (_: Throwable) {}
        } else tap(view)
    }
}

@Stable
class RateInt(val value: Int, val perSec: Int)

@Composable
fun Modifier.cornerBrackets(color: Color, size: androidx.compose.ui.unit.Dp = 12.dp, stroke: androidx.compose.ui.unit.Dp = 1.5.dp): Modifier =
    drawBehind {
        /**
         * Inset by half the stroke so the centred line stays inside the bounds rather than half
         * clipped.
         */
        val s = size.toPx(); val w = stroke.toPx(); val pad = w / 2f
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, androidx.compose.ui.geometry.Offset(x1, y1), androidx.compose.ui.geometry.Offset(x2, y2), w, StrokeCap.Butt)
        }
        val L = this.size.width; val H = this.size.height
        // top-left
        seg(pad, pad + s, pad, pad); seg(pad, pad, pad + s, pad)
        // top-right
        seg(L - pad - s, pad, L - pad, pad); seg(L - pad, pad, L - pad, pad + s)
        // bottom-right
        seg(L - pad, H - pad - s, L - pad, H - pad); seg(L - pad, H - pad, L - pad - s, H - pad)
        // bottom-left
        seg(pad + s, H - pad, pad, H - pad); seg(pad, H - pad, pad, H - pad - s)
    }

/** Pulsing alpha for "live" indicators. */
@Composable
fun rememberBlink(period: Int = 700): Float {
    val t = rememberInfiniteTransition(label = "blink")
    val a by t.animateFloat(initialValue = 1f, targetValue = 0.15f,
        animationSpec = infiniteRepeatable(tween(period / 2), RepeatMode.Reverse), label = "blink")
    return a
}


// ─────────────────────────────────────────────────────────────────────────
// TAB STRIP — sliding pill
// ─────────────────────────────────────────────────────────────────────────

@Composable
fun <T> TabStrip(
    items: List<T>,
    selection: T,
    label: (T) -> String,
    count: ((T) -> Int)? = null,
    onSelect: (T) -> Unit,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // x offset and width of each laid-out tab, keyed by index
    val bounds = remember { mutableStateMapOf<Int, Pair<Float, Float>>() }
    // indexOf gives -1 when selection is not in items, so an unknown selection highlights the
    // first tab instead.
    val idx = items.indexOf(selection).coerceAtLeast(0)
    val target = bounds[idx]
    val x by animateFloatAsState(target?.first ?: 0f, Mono.press(), label = "pillX")
    val w by animateFloatAsState(target?.second ?: 0f, Mono.press(), label = "pillW")

    Box(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Bounds exist only after the first layout pass, so the pill is skipped until its tab has
        // been measured. Its animations begin at 0f, so on first appearance it slides in from the
        // left edge.
        if (target != null) {
            Box(Modifier
                .offset { IntOffset(x.roundToInt(), 0) }
                .width(with(density) { w.toDp() })
                .height(38.dp)
                .background(Mono.c.ink, CircleShape))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            items.forEachIndexed { i, it ->
                val selected = i == idx
                val fg by animateColorAsState(if (selected) Mono.c.bg else Mono.c.dim, Mono.settle(), label = "tab")
                val onPositioned = remember(i) {
                    { c: LayoutCoordinates ->
                        val localX = c.parentLayoutCoordinates?.localPositionOf(c, androidx.compose.ui.geometry.Offset.Zero)?.x ?: 0f
                        bounds[i] = Pair(localX, c.size.width.toFloat())
                    }
                }
                // Keyed on selected so the haptic choice stays current. Tapping the active tab
                // skips the tick but still calls onSelect.
                val onClickAction = remember(selected, view, onSelect, it) {
                    { if (!selected) Haptics.tick(view); onSelect(it) }
                }
                Row(Modifier
                    .height(38.dp)
                    .onGloballyPositioned(onPositioned)
                    .clip(CircleShape)
                    .clickable(onClick = onClickAction)
                    .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label(it), color = fg, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    // Inside let, it is the count, not the item.
                    count?.invoke(it)?.let { Text("$it", style = Mono.data(12.sp, FontWeight.Bold), color = fg.copy(.7f)) }
                }
            }
        }
    }
}
