/*
 * Compose building blocks for Mono-styled screens: a full-window page background, uppercase
 * section labels, list rows and pressable card tiles. Every color, the horizontal gutter and the
 * caps and data text styles come from Mono, so these pieces share one look. Labels and rows attach
 * click handling only when a callback is passed, while Tile always requires onClick and routes it
 * through tilePress.
 */
package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Mono screen background — the page color covering the whole window. */
@Composable
fun MonoBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxSize is applied after the caller's modifier, so the page color always stretches to
    // the largest size the parent allows, even when a size was passed in.
    Box(modifier = modifier.fillMaxSize().background(Mono.c.bg)) { content() }
}

/** Uppercase section eyebrow label. Provide [trailing] for a right-side control. */
@Composable
fun SectionLabel(
    text: String,
    trailing: String? = null,
    onTrailingTap: (() -> Unit)? = null,
) {
    // SpaceBetween pins the label to the left and the trailing text to the right edge, with the
    // gutter inset on both sides.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Mono.gutter, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text.uppercase(), color = Mono.c.dim, style = Mono.caps())
        if (trailing != null) {
            // The trailing text only becomes clickable when onTrailingTap is set; with trailing
            // but no callback it shows as plain accent text.
            Text(
                text = trailing,
                color = Mono.c.accent,
                style = Mono.data(12.sp),
                modifier = if (onTrailingTap != null) Modifier.clickable(onClick = onTrailingTap) else Modifier
            )
        }
    }
}

/**
 * The canonical Mono list row: title, optional subtitle line, optional right [value],
 * chevron, min 56dp tall, tappable when [onClick] is set.
 */
@Composable
fun MonoRow(
    title: String,
    detail: String? = null,
    value: String? = null,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // clickable comes before heightIn and padding, so the whole padded row of at least 56dp is the
    // touch target, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = Mono.gutter, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title column all leftover width, keeping value, trailing content
        // and chevron packed at the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = Mono.c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (detail != null) Text(detail, color = Mono.c.dim, fontSize = 13.sp, maxLines = 3)
        }
        if (value != null) Text(value, color = Mono.c.dim, style = Mono.data(14.sp))
        // Custom trailing content sits between the value and the chevron, in declaration order.
        trailing()
        if (chevron) PhIcon(Ph.chevron, size = 14.dp, tint = Mono.c.faint)
    }
}

// Pressable card tile with a glyph, a title, an optional caption and a trailing tag or count.
@Composable
fun Tile(
    glyph: GlyphKind,
    title: String,
    caption: String? = null,
    count: Int = 0,
    tag: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, then tilePress, so the press handling wraps the
    // card, its 124dp minimum height and its inner padding.
    Column(
        modifier
            .tilePress(onClick = onClick)
            .heightIn(min = 124.dp)
            .card()
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Glyph(glyph, size = 26.dp)
            // The weighted spacer pushes the tag or count to the top-right corner.
            Spacer(Modifier.weight(1f))
            // A tag takes priority over the count: tag "new" with count 5 shows only a "NEW" pill,
            // and a count of zero or below shows nothing.
            if (tag != null) {
                Text(
                    tag.uppercase(),
                    Modifier
                        .background(Mono.c.raised, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Mono.c.ink,
                    style = Mono.caps(9.sp),
                )
            } else if (count > 0) {
                AnimatedCount(count, Mono.data(14.sp, FontWeight.Bold), Mono.c.dim)
            }
        }
        Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.Top) {
            Text(title, color = Mono.c.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            if (caption != null) {
                // The caption is cut to one ellipsized line so tiles in a grid keep the same text
                // height.
                Text(
                    caption,
                    color = Mono.c.dim,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
        }
    }
}
