package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)?,
    backIcon: Int = Ph.back,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Background comes before statusBarsPadding so the bar colour also fills behind the status
    // bar, and the 58dp height applies only to the row below that inset.
    Row(
        Modifier
            .background(Mono.c.bg)
            .statusBarsPadding()
            .fillMaxWidth()
            .height(58.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(icon = backIcon, contentDescription = "Back", filled = true, onClick = onBack)
        } else {
            // Without a back button, this gap plus the title's own 12dp padding keeps the title
            // off the edge.
            Spacer(Modifier.width(12.dp))
        }
        // Weight makes the title take the remaining width, which pushes actions to the end; long
        // titles are cut to one line with an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            color = Mono.c.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

@Composable
fun TextAction(
    text: String,
    bold: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the ripple stays circular, and padding comes after it so the
    // padded area is part of the touch target.
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (enabled) Mono.c.ink else Mono.c.faint,
        fontSize = 16.sp,
        fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Bold,
    )
}

/** One-tone monochrome glyph, tinted with `color`. */
@Composable
fun Glyph(kind: GlyphKind, modifier: Modifier = Modifier, color: Color = Mono.c.ink, size: Dp = 24.dp) {
    // The glyph has no content description, so screen readers skip it.
    PhIcon(res = kind.res, contentDescription = null, modifier = modifier, size = size, tint = color)
}
