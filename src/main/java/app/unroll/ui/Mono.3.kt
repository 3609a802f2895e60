package app.unroll.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Composite tokens: a press-scale modifier, caps label, hairline.
@Composable fun Modifier.tilePress(scaleTo: Float = .96f, enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembered so the pressed state survives recomposition.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) scaleTo else 1f, Mono.press(), label = "press")
    // Scaling happens in the graphics layer, so layout size is unchanged and neighbours do not
    // move while pressed. indication = null leaves the scale as the only press feedback.
    return graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(src, indication = null, enabled = enabled, onClick = onClick)
}

@Composable fun CapsLabel(text: String, modifier: Modifier = Modifier, color: Color = Mono.c.dim, size: TextUnit = 11.sp) {
    // The label never wraps and always stays on one line.
    Text(text = text.uppercase(), modifier = modifier, color = color, softWrap = false, maxLines = 1, style = Mono.caps(size))
}

@Composable fun Hairline(modifier: Modifier = Modifier) {
    // One physical pixel converted to dp, so the line stays one pixel thick on any screen; at
    // density 3 this is about 0.33dp.
    val px = with(LocalDensity.current) { 1f.toDp() }
    Box(modifier.fillMaxWidth().height(px).background(Mono.c.line))
}
