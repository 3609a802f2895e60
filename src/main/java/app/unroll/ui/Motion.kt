package app.unroll.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

// ── Shared-element scope ────────────────────────────────────────────────────
// Screens read the SharedTransitionScope / AnimatedVisibilityScope from these
// CompositionLocals so a photo's shared element can animate between thumbnail
// and viewer. Null outside a transition, so these symbols are always safe to reference.
val LocalShared = compositionLocalOf<SharedTransitionScope?> { null }
val LocalNavScope = compositionLocalOf<AnimatedVisibilityScope?> { null }

/** True when motion is disabled — entrance animations and tilt are skipped. */
val LocalReduceMotion = staticCompositionLocalOf { false }

// ── Shared-element helper ───────────────────────────────────────────────────
@Composable
fun Modifier.sharedPhoto(id: String): Modifier {
    // Outside a transition the modifier is returned unchanged.
    val shared = LocalShared.current ?: return this
    val scope = LocalNavScope.current ?: return this
    val state = shared.rememberSharedContentState("photo-$id")
    // A spring bounds transform makes the hero morph physically rather than
    // tweening rect-to-rect with a fixed curve.
    val transform = remember {
        BoundsTransform { _, _ -> spring(dampingRatio = 0.86f, stiffness = 260f) }
    }
    // sharedElement is a member of SharedTransitionScope, so it needs that receiver.
    return with(shared) { this@sharedPhoto.sharedElement(state, scope, boundsTransform = transform) }
}

// ── Staggered, spring-driven entrance ───────────────────────────────────────
/** Fades + rises an item in with a per-index stagger using a damped spring. */
@Composable
fun Modifier.riseIn(index: Int, key: Any? = Unit): Modifier {
    if (LocalReduceMotion.current) return this
    // A new key recreates the value at 0 and replays the entrance.
    val a = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        // The stagger is not wrapped, so index 10 waits 450 ms before starting.
        delay(index * 45L)
        a.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 200f))
    }
    return graphicsLayer {
        alpha = a.value
        translationY = (1f - a.value) * 16.dp.toPx()
    }
}

/** Scale-in pop with a per-index stagger. */
@Composable
fun Modifier.popIn(index: Int, key: Any): Modifier {
    if (LocalReduceMotion.current) return this
    val a = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        // Wrap the stagger every 12 items so long lists don't take seconds to settle.
        delay((index % 12) * 22L)
        // A damping ratio of 0.7 overshoots past 1. Alpha is clamped below, while the scale
        // briefly exceeds 1.0.
        a.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 400f))
    }
    return graphicsLayer {
        alpha = a.value.coerceIn(0f, 1f)
        // The scale goes from 0.92 at 0 to 1.0 at 1.
        val s = 0.92f + 0.08f * a.value
        scaleX = s; scaleY = s
    }
}

// ── Numeric roll-up (captions, counters) ─────────────────────────────────────
@Composable
fun AnimatedCount(value: Int, style: TextStyle, color: Color, modifier: Modifier = Modifier, suffix: String = "") {
    AnimatedContent(
        targetState = value,
        transitionSpec = {
            val up = targetState > initialState
            (slideInVertically(spring(dampingRatio = 0.8f, stiffness = 1500f)) { if (up) it else -it } + fadeIn(tween(160)))
                .togetherWith(
                    slideOutVertically(tween(160)) { if (up) -it / 2 else it / 2 } + fadeOut(tween(120))
                )
        },
        modifier = modifier,
        label = "count",
    ) { v -> Row { Text("$v$suffix", style = style, color = color) } }
}

// ── System reduce-motion (animator scale 0 ⇒ instant) ───────────────────────
fun systemReducesMotion(context: Context): Boolean =
    android.provider.Settings.Global.getFloat(
        context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f
    ) == 0f

// ── Tilt: gravity sensor → smoothed rotation (cards lean to gravity) ─────────
@Composable
fun rememberTilt(maxDeg: Float = 4f): Pair<Float, Float> {
    val context = androidx.compose.ui.platform.LocalContext.current
    val reduce = LocalReduceMotion.current
    val target = remember { mutableStateOf(0f to 0f) }
    // Keyed on reduce, so toggling it unregisters or re-registers the listener. While motion is
    // reduced, target keeps whatever value it last had.
    DisposableEffect(reduce) {
        if (reduce) return@DisposableEffect onDispose { }
        val sm = context.getSystemService(SensorManager::class.java)
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        // The first reading becomes the neutral orientation.
        var base: FloatArray? = null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val g = e.values
                // Copied so the baseline does not share the event's array. It resets each time the
                // effect restarts.
                val b = base ?: g.copyOf().also { base = it }
                // One m/s² of gravity shift from the baseline maps to about 4.08°, so an x-axis
                // change of 0.981 gives 4°, clamped to ±maxDeg. The x axis drives the y rotation,
                // with the sign reversed relative to the x rotation below.
                val ry = ((b[0] - g[0]) / 9.81f * 40f).coerceIn(-maxDeg, maxDeg)
                val rx = ((g[1] - b[1]) / 9.81f * 40f).coerceIn(-maxDeg, maxDeg)
                target.value = rx to ry
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without a gravity sensor nothing is registered, so the tilt stays at 0 to 0.
        if (sensor != null) sm?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        onDispose { sm?.unregisterListener(listener) }
    }
    // Spring-follow the target so tilt is smooth, not twitchy.
    val x by animateFloatAsState(target.value.first, spring(dampingRatio = 0.9f, stiffness = 50f), label = "tiltX")
    val y by animateFloatAsState(target.value.second, spring(dampingRatio = 0.9f, stiffness = 50f), label = "tiltY")
    return x to y
}
