package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
    // Padding comes last, so it insets the content inside the card. The 124dp minimum height
    // together with SpaceBetween pushes the title block to the bottom of the tile.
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
            // The weighted spacer pushes the tag or count to the trailing edge.
            Spacer(Modifier.weight(1f))
            // A tag takes precedence over the count. The count shows only when there is no tag and
            // it is above zero, so zero or negative counts leave the corner empty.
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
                // The caption is capped at one line, so a long caption does not make the tile
                // taller.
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
