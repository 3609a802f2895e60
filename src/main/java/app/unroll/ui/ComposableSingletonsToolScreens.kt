/*
 * Holds one fixed row, without a chevron, confirming that Pro is unlocked.
 */
package app.unroll.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsToolScreens {
  val proUnlockedRow: @Composable (() -> Unit) = { MonoRow("Pro is unlocked. Thank you.", chevron = false) }

}
