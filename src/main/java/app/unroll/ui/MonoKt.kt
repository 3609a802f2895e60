package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Mono screen background — the page color covering the whole window. */
@Composable
fun MonoBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier.fillMaxSize().background(Mono.c.bg)) { content() }
}

/** Uppercase section eyebrow label. Provide [trailing] for a right-side control. */
@Composable
fun SectionLabel(
    text: String,
    trailing: String? = null,
    onTrailingTap: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Mono.gutter, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text.uppercase(), color = Mono.c.dim, style = Mono.eyebrow())
        if (trailing != null) {
            Text(
                text = trailing,
                color = Mono.c.accent,
                style = Mono.data(fontSize = 12.sp),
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = Mono.gutter, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the title column all leftover width, so a long title wraps instead of
        // pushing the value and chevron off the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = Mono.c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (detail != null) Text(detail, color = Mono.c.dim, fontSize = 13.sp, maxLines = 3)
        }
        if (value != null) Text(value, color = Mono.c.dim, style = Mono.data(fontSize = 14.sp))
        // Custom trailing content sits between the value and the chevron. Pass chevron = false
        // when it supplies its own control.
        trailing()
        if (chevron) PhIcon(Ph.chevron, size = 14.dp, tint = Mono.c.faint)
    }
}
