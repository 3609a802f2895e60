/*
 * Draws the home screen's connect card, a film-styled hero. Its status dot, label and action
 * button follow the USB camera service's authorization and attached-device state. The card drifts,
 * fades and shrinks as the page scrolls, tilts with the device, and the film strip winds faster
 * once a camera is present. Reduced motion holds the film phase at zero and keeps the dot steady.
 */
package app.unroll.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.unroll.AppState
import app.unroll.source.UsbCameraService

@Composable
private fun ConnectHero(app: AppState, scroll: ScrollState, modifier: Modifier) {
    val usb = app.usb
    // In the dot, the status label and the button text, a denied authorization wins over an
    // attached camera.
    val denied = usb.authorization == UsbCameraService.Authorization.DENIED
    val attached = usb.attached
    val reduce = LocalReduceMotion.current
    val (tiltX, tiltY) = rememberTilt()
    // One infinite transition drives both the blink and the wind values.
    val t = rememberInfiniteTransition(label = "hero")
    // Alpha swings from 1 to 0.15 over 900 ms, then reverses back, forever.
    val blink by t.animateFloat(
        1f, 0.15f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "dot"
    )
    // the film winds quickly once a camera is attached
    val wind by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(if (attached != null) 900 else 5200, easing = LinearEasing)),
        label = "wind"
    )
    val white = Color.White
    // With reduced motion the phase stays 0, so both sprocket strips are drawn still.
    val phase = if (reduce) 0f else wind

    Column(
        modifier
            .fillMaxWidth()
            // parallax: the hero drifts, fades and shrinks as the page scrolls, and tilts with the device
            .graphicsLayer {
                // Scroll is read inside the layer block, so scrolling only redraws the layer and
                // does not recompose the column.
                val y = scroll.value.toFloat()
                // Moving down by 35% of the scroll means the card rises at 65% of the page's
                // speed.
                translationY = 0.35f * y
                // Fades linearly: at 450 px of scroll alpha is 0.5, and at 900 px or more the card
                // is invisible.
                alpha = (1f - y / 900f).coerceIn(0f, 1f)
                // Shrink is capped at 6%, reached at 360 px of scroll. At 180 px the scale is
                // 0.97.
                val s = 1f - (y / 6000f).coerceIn(0f, 0.06f)
                scaleX = s
                scaleY = s
                rotationX = tiltX
                rotationY = tiltY
                // Tying the camera distance to density keeps the tilt's perspective alike across
                // screen densities.
                cameraDistance = density * 14f
            }
            .shadow(28.dp, RoundedCornerShape(28.dp), false, Mono.c.shadow, Mono.c.shadow)
            .card(RoundedCornerShape(28.dp), 8.dp)
            .background(Mono.c.hero)
    ) {
        // Matching strips at top and bottom share one phase, so they move together.
        Sprockets(phase)
        Column(Modifier.padding(20.dp, 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Dot alpha is 0.4 when denied, 1 under reduced motion, and otherwise follows the
                // blink.
                Box(
                    Modifier
                        .size(7.dp)
                        .graphicsLayer { alpha = if (denied) 0.4f else if (reduce) 1f else blink }
                        .background(white, CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                // Keyed on the status text, so a change of state fades between the old and new
                // label.
                Crossfade(
                    if (denied) "USB access off" else if (attached != null) "Camera found" else "Waiting for a camera",
                    label = "status"
                ) {
                    CapsLabel(it, color = white.copy(alpha = 0.75f), fontSize = 10.sp)
                }
                // The weighted spacer pushes the USB icon to the row's far end.
                Spacer(Modifier.weight(1f))
                PhIcon(Ph.usb, "USB-C", size = 18.dp, tint = white.copy(alpha = 0.45f))
            }
            Text(
                "Plug in\nyour camera.",
                Modifier.padding(top = 22.dp),
                color = white,
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
                lineHeight = 40.sp
            )
            Text(
                "Newest shots load first. RAW, star ratings and locked frames come across as they are.",
                Modifier.padding(top = 10.dp),
                color = white.copy(alpha = 0.6f),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
            Text(
                "FUJIFILM  SONY  CANON  NIKON  LEICA  RICOH  OM  LUMIX",
                Modifier.padding(top = 16.dp),
                color = white.copy(alpha = 0.35f),
                style = Mono.caps(9.sp).copy(letterSpacing = 0.8.sp, lineHeight = 15.sp)
            )
            // Shown only while the service holds an error.
            usb.lastError?.let {
                Text(
                    it,
                    Modifier.padding(top = 14.dp),
                    color = white.copy(alpha = 0.75f),
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(22.dp))
            // Expands into place only once a camera is attached or access is denied.
            AnimatedVisibility(
                attached != null || denied,
                enter = expandVertically(Mono.press()) + fadeIn()
            ) {
                Column {
                    HeroButton(
                        if (denied) "Allow USB access" else "Open ${attached?.productName ?: "camera"}",
                        Ph.plug
                    ) {
                        // Clearing the error first removes the previous attempt's message before
                        // the retry.
                        usb.lastError = null
                        // If a device is attached it is connected directly, otherwise the service
                        // rescans attached devices.
                        if (attached != null) {
                            usb.connect(attached)
                        } else {
                            usb.scanAttached(true)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            // Always shown, so the demo roll stays reachable whatever the USB state.
            HeroButton("No camera? Open the demo roll", Ph.forward) { app.openDemo() }
        }
        Sprockets(phase)
    }
}
