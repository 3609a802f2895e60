/*
 * Supplies empty row-scoped lambdas for slots that show no trailing content or actions.
 */
package app.unroll.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMono {
  val noTrailing: @Composable (RowScope.() -> Unit) = {}
  val noActions: @Composable (RowScope.() -> Unit) = {}

}
