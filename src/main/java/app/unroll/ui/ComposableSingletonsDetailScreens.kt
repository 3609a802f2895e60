/*
 * Keeps two composable lambdas for detail screens: a white spinner for an animated-visibility slot
 * and a frame renderer for animated content keyed by a nullable bitmap.
 */
package app.unroll.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

internal object ComposableSingletonsDetailScreens {
  val loadingSpinner: @Composable (AnimatedVisibilityScope.() -> Unit) = { Spinner(Color.White) }
  val frameImage: @Composable (AnimatedContentScope.(Bitmap?) -> Unit) = { bmp ->
      if (bmp != null) {
      Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
      modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
      } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner(Color.White) }
      }

}
