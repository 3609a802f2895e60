/*
 * Provides fixed labels and icons for the recap and disconnect buttons, a check mark for a
 * visibility slot, and an import badge drawn from an import state paired with a done flag.
 */
package app.unroll.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.unroll.source.ImportState

internal object ComposableSingletonsLibraryScreen {
  val recapLabel: @Composable (() -> Unit) = { Text("Make a recap card", fontWeight = FontWeight.SemiBold) }
  val recapIcon: @Composable (() -> Unit) = { PhIcon(Ph.images, null, size = 18.dp) }
  val disconnectLabel: @Composable (() -> Unit) = { Text("Disconnect", fontWeight = FontWeight.SemiBold) }
  val disconnectIcon: @Composable (() -> Unit) = { PhIcon(Ph.plug, null, size = 18.dp) }
  /**
   * The pair is destructured so that one animated-content target carries both the state and
   * whether the item is already imported.
   */
  val importBadge: @Composable (AnimatedContentScope.(Pair<ImportState, Boolean>) -> Unit) = { (st, done) ->
      when (st) {
      ImportState.Queued -> Badge(Modifier) { Text("···", style = badgeStyle) }
      is ImportState.Importing -> Badge(Modifier) {
      // The fraction is scaled to a percent and truncated, so 0.456 shows as 45%.
      Text("${(st.fraction * 100).toInt()}%", style = badgeStyle)
      }
      is ImportState.Failed -> Badge(Modifier) { Text("!", style = badgeStyle) }
      else -> if (done) Badge(Modifier) {
      PhIcon(Ph.check, "Imported", tint = Color.White, size = 10.dp)
      } else Spacer(Modifier.size(1.dp))
      }
      }
  val selectedCheck: @Composable (AnimatedVisibilityScope.() -> Unit) = { PhIcon(Ph.check, null, tint = Mono.c.bg, size = 12.dp) }

}
