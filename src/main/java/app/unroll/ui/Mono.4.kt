package app.unroll.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out a titled section of rows with a caption line and hairline dividers between the rows inside a card.
@Composable
fun MonoSection(
    title: String? = null,
    trailing: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Without a title the whole header row is dropped, so trailing is never shown either.
        if (title != null) {
            Row(
                Modifier.padding(horizontal = 6.dp).padding(bottom = 10.dp),
            ) {
                CapsLabel(title)
                // This pushes trailing to the right edge.
                Spacer(Modifier.weight(1f))
                if (trailing != null) CapsLabel(trailing)
            }
        }
        Column(Modifier.fillMaxWidth().card(elevation = 6.dp)) {
            rows.forEachIndexed { i, row ->
                row()
                // The divider is skipped after the last row, so it appears only between rows; an
                // empty list draws nothing inside the card.
                if (i != rows.lastIndex) Hairline(Modifier.padding(start = Mono.gutter))
            }
        }
    }
}
