/*
 * A closed set of navigation destinations: singletons for screens without input, and data classes
 * carrying each screen's input, such as a shot list with a starting id, or a bitmap with optional
 * metadata and location.
 */
package app.unroll

import android.graphics.Bitmap
import app.unroll.core.Fix
import app.unroll.core.ShotMeta
import app.unroll.source.Shot

sealed interface Screen {
    data object Settings : Screen
    data object Walks : Screen
    data object ClockSync : Screen
    data object Recipes : Screen
    data class RecipeDetail(val id: String) : Screen
    data class Recap(val shots: List<Shot>) : Screen
    data class Detail(val shots: List<Shot>, val startId: String) : Screen
    data class Frame(val image: Bitmap, val meta: ShotMeta?, val location: Fix?) : Screen
}
