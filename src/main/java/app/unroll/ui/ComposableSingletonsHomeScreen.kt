/*
 * Holds one composable icon that shows stop while a walk is on and play otherwise.
 */
package app.unroll.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeScreen {
  val walkIcon: @Composable ((Boolean) -> Unit) = { on -> PhIcon(if (on) Ph.stop else Ph.play, if (on) "Stop walk" else "Start walk", tint = Mono.c.bg, size = 22.dp) }

}
