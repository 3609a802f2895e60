package app.unroll.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.R

/**
 * Tracking is fixed, not scaled: caps keeps 1.1sp, which is 0.1em only at 11sp, so 22sp gets
 * 0.05em. Damping 1.0 in settle is critical and never overshoots; press's 0.6 does overshoot.
 */
object Mono {
    /** Horizontal screen gutter. */
    val gutter = 20.dp
    val radius = 16.dp
    val cardRadius = 24.dp
    val sans = FontFamily(
        Font(R.font.nunito_regular, FontWeight.Normal),
        Font(R.font.nunito_medium, FontWeight.Medium),
        Font(R.font.nunito_semibold, FontWeight.SemiBold),
        Font(R.font.nunito_bold, FontWeight.Bold),
        Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    )

    /**
     * Readable only during composition; returns the palette provided by the nearest LocalMono.
     */
    val c: MonoPalette
        @Composable get() = LocalMono.current

    /** Micro-label: 800 at 11sp, 0.1em tracking. */
    fun caps(size: TextUnit = 11.sp) = TextStyle(
        fontFamily = sans, fontWeight = FontWeight.ExtraBold, fontSize = size,
        letterSpacing = 1.1.sp,
    )

    /** Tabular readout: tabular figures, 600 by default. */
    fun data(size: TextUnit = 15.sp, weight: FontWeight = FontWeight.SemiBold) = TextStyle(
        fontFamily = sans, fontWeight = weight, fontSize = size,
        fontFeatureSettings = "tnum",
    )

    /** Snappy state settle: crisp return-to-rest after a single press beat. */
    fun <T> settle(): SpringSpec<T> = spring(dampingRatio = 1.0f, stiffness = 400f)

    /** The one deliberate squash on press-down — a slight overshoot, visible on
     *  purpose so the beat reads. */
    fun <T> press(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 400f)
}
