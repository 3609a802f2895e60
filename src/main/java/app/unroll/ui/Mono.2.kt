package app.unroll.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Monochrome design system. A mostly-neutral palette replaces Material's colours system-wide.
 * A single composition-local carries the whole palette so every screen switches theme together
 * and every forced-dark surface can use [DarkSurface].
 */

// ── Light ──
private val Light = MonoPalette(
    Color(0xFFF4F4F2), Color.White, Color(0xFFEBEBE8), Color(0xFF0E0E0F),
    Color(0xFF6C6C70), Color(0xFFB5B5B8), Color(0xFFE3E3E0),
    Color.White, Color(0xFF111112),
    Color(0x40000000), false,
)

// ── Dark ──
private val Dark = MonoPalette(
    Color(0xFF0A0A0B), Color(0xFF151517), Color(0xFF212124), Color(0xFFF4F4F5),
    Color(0xFF9A9AA0), Color(0xFF55555B), Color(0xFF26262A),
    Color(0xFF161618), Color(0xFF1B1B1E),
    Color(0x99000000), true,
)

/**
 * Static local: it holds no per-read tracking, so providing a different palette recomposes the
 * whole subtree below the provider. Reads outside any UnrollTheme get the light palette.
 */
val LocalMono = staticCompositionLocalOf { Light }

/** Resolve an icon painter by its drawable id. Call at the top level of a composable,
 *  then use it as a painter anywhere. */
@Composable fun ph(res: Int) = painterResource(res)

/** A themeable icon. */
@Composable
fun PhIcon(res: Int, contentDescription: String? = null, modifier: Modifier = Modifier, size: Dp = 22.dp, tint: Color = Mono.c.ink) {
    Icon(painterResource(res), contentDescription, modifier.size(size), tint)
}

/** Wraps a screen with Material colours derived from the active palette, the sans
 *  typography wired in, and the palette local. */
@Composable
fun UnrollTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val c = if (dark) Dark else Light
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Roles not listed here keep the stock Material values for the same mode. Error is mapped to
    // ink, so error states stay monochrome.
    val scheme = base.copy(
        primary = c.ink, onPrimary = c.bg,
        secondary = c.dim, onSecondary = c.bg,
        tertiary = c.dim,
        background = c.bg, onBackground = c.ink,
        surface = c.surface, onSurface = c.ink,
        surfaceVariant = c.raised, onSurfaceVariant = c.dim,
        outline = c.faint, outlineVariant = c.line,
        primaryContainer = c.raised, onPrimaryContainer = c.ink,
        secondaryContainer = c.raised, onSecondaryContainer = c.ink,
        surfaceContainerHigh = c.surface, surfaceContainerHighest = c.surface,
        surfaceContainerLowest = c.bg, surfaceContainerLow = c.raised,
        surfaceDim = c.bg,
        error = c.ink, onError = c.bg,
    )
    // Every Material text style switched to Mono's sans font family.
    val t = Typography()
    // Only the font family changes, so every style keeps the stock size, weight and line height.
    val tuned = Typography(
        displayLarge = t.displayLarge.withSans(), displayMedium = t.displayMedium.withSans(), displaySmall = t.displaySmall.withSans(),
        headlineLarge = t.headlineLarge.withSans(), headlineMedium = t.headlineMedium.withSans(), headlineSmall = t.headlineSmall.withSans(),
        titleLarge = t.titleLarge.withSans(), titleMedium = t.titleMedium.withSans(), titleSmall = t.titleSmall.withSans(),
        bodyLarge = t.bodyLarge.withSans(), bodyMedium = t.bodyMedium.withSans(), bodySmall = t.bodySmall.withSans(),
        labelLarge = t.labelLarge.withSans(), labelMedium = t.labelMedium.withSans(), labelSmall = t.labelSmall.withSans(),
    )
    // The palette local sits outside MaterialTheme so content can read both. A nested UnrollTheme,
    // such as DarkSurface, overrides both for its subtree only.
    CompositionLocalProvider(LocalMono provides c) {
        MaterialTheme(colorScheme = scheme, typography = tuned, content = content)
    }
}

private fun TextStyle.withSans() = copy(fontFamily = Mono.sans)

/** Pin a forced-dark subtree: always dark palette. */
@Composable fun DarkSurface(content: @Composable () -> Unit) = UnrollTheme(dark = true, content = content)

// ─────────────────────────────── primitives ───────────────────────────────

@Composable
fun Modifier.card(shape: Shape = RoundedCornerShape(Mono.cardRadius), elevation: Dp = 10.dp): Modifier {
    val c = Mono.c
    // Cards are flat in dark — no drop shadow, just a 1dp outline in the line colour.
    // In light they keep the soft lifted shadow.
    val elev = if (c.dark) 0.dp else elevation
    // Shadow comes first with clip = false so it draws outside the shape, and clip comes last so
    // only content drawn after it is trimmed to the rounded corners. Moving clip earlier would cut
    // the shadow off.
    return this
        .shadow(elev, shape, clip = false, ambientColor = c.shadow, spotColor = c.shadow)
        .background(c.surface, shape)
        .then(if (c.dark) Modifier.border(1.dp, c.line, shape) else Modifier)
        .clip(shape)
}

@Composable
fun HairlineDiv(inset: Dp = 0.dp, modifier: Modifier = Modifier) {
    val c = Mono.c
    // Padding comes before background, so the inset stays transparent. With a 16dp inset, the line
    // starts 16dp in and spans the rest of the width.
    Box(modifier.fillMaxWidth().padding(start = inset).height(1.dp).background(c.line))
}

@Composable
fun Mono.Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = c.dim) {
    // uppercase() ignores the device locale, so the result is the same in every locale.
    Text(text.uppercase(), style = Type.label(), color = color, modifier = modifier)
}
