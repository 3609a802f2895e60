package app.unroll.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMono {
  /**
   * Both row contents are empty and draw nothing.
   */
  val lambda1: @Composable() (RowScope.() -> Unit) = {}
  val lambda2: @Composable() (RowScope.() -> Unit) = {}

}
