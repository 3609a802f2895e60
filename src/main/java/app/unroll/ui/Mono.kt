/*
 * Holds the app's monochrome design system for Jetpack Compose: spacing, font and spring tokens,
 * two fixed palettes, a theme wrapper and a set of reusable controls. UnrollTheme picks the light
 * or dark MonoPalette and publishes it through LocalMono. It also maps the palette onto a Material
 * colour scheme and a typography whose styles all use the Nunito family. Most primitives read
 * colours through Mono.c, so content outside UnrollTheme or DarkSurface gets the Light fallback.
 * Buttons and chips share tilePress, which scales the element with the press spring and fires
 * clicks without a ripple.
 */
package app.unroll.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.unroll.R
import kotlin.math.roundToInt

/**
 * Shared tokens for the composables below. Sizes and fonts are plain values, while c resolves the
 * palette from the current composition.
 */
object Mono {
    /** Horizontal screen gutter. */
    val gutter = 20.dp
    /**
     * Corner radius for the primary and secondary buttons. card() defaults to the larger
     * cardRadius.
     */
    val radius = 16.dp
    val cardRadius = 24.dp
    /**
     * One family with five weights, so a TextStyle's fontWeight selects the matching Nunito file.
     * withSans applies this family to every Material text style.
     */
    val sans = FontFamily(
        Font(R.font.nunito_regular, FontWeight.Normal),
        Font(R.font.nunito_medium, FontWeight.Medium),
        Font(R.font.nunito_semibold, FontWeight.SemiBold),
        Font(R.font.nunito_bold, FontWeight.Bold),
        Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
    )

    /**
     * Reads LocalMono, so it is only usable from composable code. It yields the palette from the
     * nearest UnrollTheme, or Light when there is none.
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
 * A static local: changing the provided palette recomposes the whole subtree under the provider,
 * not only the readers. Content composed outside any UnrollTheme sees Light.
 */
val LocalMono = staticCompositionLocalOf { Light }

/** Resolve an icon painter by its drawable id. Call at the top level of a composable,
 *  then use it as a painter anywhere. */
@Composable fun ph(res: Int) = painterResource(res)

/** A themeable icon. */
@Composable
fun PhIcon(res: Int, contentDescription: String? = null, modifier: Modifier = Modifier, size: Dp = 22.dp, tint: Color = Mono.c.ink) {
    // The size is appended after the caller's modifier. The tint recolours the drawable and
    // defaults to the palette ink.
    Icon(painterResource(res), contentDescription, modifier.size(size), tint)
}

/** Wraps a screen with Material colours derived from the active palette, the sans
 *  typography wired in, and the palette local. */
@Composable
fun UnrollTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The dark flag defaults to the system setting. DarkSurface forces it to true for its subtree.
    val c = if (dark) Dark else Light
    // Starts from Material's stock scheme, so any role not overridden below keeps its default
    // light or dark value.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Maps palette roles onto Material roles so stock Material components follow the monochrome
    // look. error maps to ink, so error states get no distinct hue.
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
    // Each of the fifteen Material styles keeps its stock size, weight and spacing and only swaps
    // the font family.
    val tuned = Typography(
        displayLarge = t.displayLarge.withSans(), displayMedium = t.displayMedium.withSans(), displaySmall = t.displaySmall.withSans(),
        headlineLarge = t.headlineLarge.withSans(), headlineMedium = t.headlineMedium.withSans(), headlineSmall = t.headlineSmall.withSans(),
        titleLarge = t.titleLarge.withSans(), titleMedium = t.titleMedium.withSans(), titleSmall = t.titleSmall.withSans(),
        bodyLarge = t.bodyLarge.withSans(), bodyMedium = t.bodyMedium.withSans(), bodySmall = t.bodySmall.withSans(),
        labelLarge = t.labelLarge.withSans(), labelMedium = t.labelMedium.withSans(), labelSmall = t.labelSmall.withSans(),
    )
    // The palette local wraps MaterialTheme, so content can read both Mono.c and MaterialTheme,
    // and both come from the same palette.
    CompositionLocalProvider(LocalMono provides c) {
        MaterialTheme(colorScheme = scheme, typography = tuned, content = content)
    }
}

/**
 * copy changes only the font family and keeps every other attribute of the style.
 */
private fun TextStyle.withSans() = copy(fontFamily = Mono.sans)

/** Pin a forced-dark subtree: always dark palette. */
@Composable fun DarkSurface(content: @Composable () -> Unit) = UnrollTheme(dark = true, content = content)

// ─────────────────────────────── primitives ───────────────────────────────

@Composable
fun Modifier.card(shape: Shape = RoundedCornerShape(Mono.cardRadius), elevation: Dp = 10.dp): Modifier {
    // The palette is read once; the shadow, the border and the elevation choice all follow its
    // dark flag.
    val c = Mono.c
    // Cards are flat in dark — no drop shadow, just a 1dp outline in the line colour.
    // In light they keep the soft lifted shadow.
    val elev = if (c.dark) 0.dp else elevation
    // Order matters here. The shadow is drawn unclipped around the shape, then the fill and the
    // optional dark-mode border, and clip comes last so only content placed inside the card is cut
    // to the rounded corners. In dark the elevation is 0, so the shadow draws nothing.
    return this
        .shadow(elev, shape, clip = false, ambientColor = c.shadow, spotColor = c.shadow)
        .background(c.surface, shape)
        .then(if (c.dark) Modifier.border(1.dp, c.line, shape) else Modifier)
        .clip(shape)
}

/**
 * A fixed 1dp rule. The start padding comes before the background, so the line begins inset dp
 * from the start and still reaches the end edge.
 */
@Composable
fun HairlineDiv(inset: Dp = 0.dp, modifier: Modifier = Modifier) {
    val c = Mono.c
    Box(modifier.fillMaxWidth().padding(start = inset).height(1.dp).background(c.line))
}

/**
 * An extension on Mono, so the body reads caps() and c unqualified and callers write
 * Mono.Eyebrow(...). The text is uppercased before display.
 */
@Composable
fun Mono.Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = c.dim) {
    Text(text.uppercase(), style = caps(), color = color, modifier = modifier)
}

// Composite tokens: a press-scale modifier, caps label, hairline.
@Composable fun Modifier.tilePress(scaleTo: Float = .96f, enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // The remembered interaction source is shared with clickable, so the press state comes from
    // the same gesture that fires onClick.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // The target is scaleTo while pressed and 1 on release, using the underdamped press spring, so
    // the scale briefly overshoots. For example, 0.96 shrinks the element by 4 percent.
    val scale by animateFloatAsState(if (pressed) scaleTo else 1f, Mono.press(), label = "press")
    // graphicsLayer scales only the drawing, not the layout, so neighbours do not move. The scale
    // state is read inside the layer block, so animation frames update the layer without
    // recomposing. indication = null removes the ripple, leaving the scale as the only press
    // feedback.
    return graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(src, indication = null, enabled = enabled, onClick = onClick)
}

/**
 * Uppercased, single line and no wrapping, so long labels are cut at the bounds instead of growing
 * a second line.
 */
@Composable fun CapsLabel(text: String, modifier: Modifier = Modifier, color: Color = Mono.c.dim, size: TextUnit = 11.sp) {
    Text(text = text.uppercase(), modifier = modifier, color = color, softWrap = false, maxLines = 1, style = Mono.caps(size))
}

/**
 * The height is one physical pixel converted to dp, so the rule stays one pixel thick at any
 * density, unlike HairlineDiv's fixed 1dp. At density 3 this is about 0.33dp.
 */
@Composable fun Hairline(modifier: Modifier = Modifier) {
    val px = with(LocalDensity.current) { 1f.toDp() }
    Box(modifier.fillMaxWidth().height(px).background(Mono.c.line))
}

// Lays out a titled section of rows with a caption line and hairline dividers between the rows inside a card.
@Composable
fun MonoSection(
    title: String? = null,
    trailing: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    // Outer 16dp side padding for the whole section. The caption row below adds 6dp more, so its
    // text sits just inside the card edge.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        if (title != null) {
            Row(
                Modifier.padding(horizontal = 6.dp).padding(bottom = 10.dp),
            ) {
                CapsLabel(title)
                // The weighted spacer pushes the trailing caption to the right end of the row.
                Spacer(Modifier.weight(1f))
                if (trailing != null) CapsLabel(trailing)
            }
        }
        // All rows share one card with a 6dp shadow, which only shows in the light theme.
        Column(Modifier.fillMaxWidth().card(elevation = 6.dp)) {
            rows.forEachIndexed { i, row ->
                row()
                // Dividers go only between rows and are inset by the gutter. A single row gets
                // none, and an empty list leaves an empty card.
                if (i != rows.lastIndex) Hairline(Modifier.padding(start = Mono.gutter))
            }
        }
    }
}

@Composable
fun DataRow(key: String, value: String) {
    // The key sits on the left in the secondary colour. The value sits on the right in bold
    // tabular figures, so digits line up across rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = key,
            color = Mono.c.dim,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weight makes this spacer fill the width left over by the two texts, pushing the
        // value to the end edge.
        Spacer(Modifier.width(12.dp).weight(1f))
        Text(
            text = value,
            color = Mono.c.ink,
            textAlign = TextAlign.End,
            style = Mono.data(14.sp, FontWeight.Bold),
        )
    }
}

// ---------------------------------------------------------------------------
// Primary button — clean, high contrast, pillow shadow
// ---------------------------------------------------------------------------

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, busy: Boolean = false, onClick: () -> Unit) {
    // The disabled fill is ink at 10 percent alpha. animateColorAsState fades between the two
    // fills when enabled changes.
    val ink = if (enabled) Mono.c.ink else Mono.c.ink.copy(alpha = 0.10f)
    val bg by animateColorAsState(ink, label = "bg")
    // The shadow appears only when the button is enabled and in the light theme, matching card's
    // flat dark style.
    val elevation = if (enabled && !Mono.c.dark) 8.dp else 0.dp

    // tilePress comes before the shadow and background, so its scale layer wraps the visible pill
    // and shrinks it as a whole. Clicks are disabled while busy even when enabled is true.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 54.dp)
            .tilePress(0.97f, enabled && !busy, onClick)
            .shadow(elevation, RoundedCornerShape(Mono.radius), ambientColor = Mono.c.shadow, spotColor = Mono.c.shadow)
            .background(bg, RoundedCornerShape(Mono.radius))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            // While busy, a spinner in the background colour replaces the label so it contrasts
            // with the ink fill.
            CircularProgressIndicator(Modifier.size(18.dp), color = Mono.c.bg, strokeWidth = 2.dp)
        } else {
            // Disabled text is ink at 40 percent over the 10 percent ink fill, rather than the
            // background colour used when enabled.
            Text(text, color = if (enabled) Mono.c.bg else Mono.c.ink.copy(alpha = 0.4f), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // Same size, shape and press behaviour as PrimaryButton, but on the raised colour, with no
    // shadow and no animated fill.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 54.dp)
            .tilePress(scaleTo = 0.97f, enabled = enabled && !busy, onClick = onClick)
            .background(Mono.c.raised, RoundedCornerShape(Mono.radius))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Mono.c.ink, strokeWidth = 2.dp)
        } else {
            Text(
                text,
                color = Mono.c.ink.copy(alpha = if (enabled) 1f else 0.3f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * A fixed 42dp circle that scales to 0.90 on press, deeper than the buttons' 0.97. It has no
 * enabled flag, so it always accepts taps. filled adds a raised disc behind the icon.
 */
@Composable
fun IconButton(
    icon: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(42.dp)
            .tilePress(scaleTo = 0.90f, onClick = onClick)
            .background(if (filled) Mono.c.raised else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        PhIcon(icon, contentDescription, size = 21.dp)
    }
}

/** Pill-shaped chip: ink when filled, raised otherwise, with a pressable scale. */
@Composable
fun OutlineChip(text: String, filled: Boolean = false, onClick: () -> Unit) {
    // The colours switch instantly. Unlike ChipToggle, this chip has no colour animation and no
    // haptic.
    val bg = if (filled) Mono.c.ink else Mono.c.raised
    val fg = if (filled) Mono.c.bg else Mono.c.ink
    Box(modifier = Modifier
        .heightIn(min = 34.dp)
        .tilePress(scaleTo = 0.94f, onClick = onClick)
        .background(bg, CircleShape)
        .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A chip that toggles a boolean: its background animates between ink (on) and
 * raised (off), and a tap ticks a haptic before reporting the flipped value.
 */
@Composable
fun ChipToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The host view is captured so the click lambda can fire the haptic tick.
    val view       = LocalView.current
    val onC        = Mono.c.ink
    val offC       = Mono.c.raised
    val onText     = Mono.c.bg
    val offText    = Mono.c.dim
    // Both colours use the critically damped settle spring, so the fill changes without overshoot
    // while the scale uses the bouncier press spring.
    val chipBg      by animateColorAsState(if (on) onC else offC, Mono.settle(), label = "chip")
    val chipContent by animateColorAsState(if (on) onText else offText, Mono.settle(), label = "chipText")
    // The click only reports !on and keeps no state of its own. The chip changes only once the
    // caller passes the new value back as on.
    Box(modifier = Modifier
        .heightIn(min = 36.dp)
        .tilePress(scaleTo = 0.94f, onClick = { Haptics.tick(view); onChange(!on) })
        .background(chipBg, CircleShape)
        .padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(label, color = chipContent, fontSize = 14.sp,
             fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * An alternative data style on the platform monospace family with slight negative tracking. It
 * reads nothing from the palette.
 */
object Uger {
    val mono = FontFamily.Monospace
    fun data(size: TextUnit, weight: FontWeight = FontWeight.Medium) =
        TextStyle(fontFamily = mono, fontSize = size, fontWeight = weight, letterSpacing = (-0.2).sp)
}

@Stable
class RateInt(val value: Int, val perSec: Int)

/**
 * Draws four L-shaped corner marks behind the content, each made of two arms of length size. The
 * caller supplies the colour, since nothing is read from the palette.
 */
@Composable
fun Modifier.cornerBrackets(color: Color, size: Dp = 12.dp, stroke: Dp = 1.5.dp): Modifier =
    drawBehind {
        /**
         * pad is half the stroke, so each line's centre sits half a stroke inside the bounds and
         * the full stroke stays within them. For example, a 1.5dp stroke at density 2 is 3px wide
         * with a 1.5px pad.
         */
        val s = size.toPx(); val w = stroke.toPx(); val pad = w / 2f
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) {
            // Butt caps stop each stroke exactly at its endpoints without extending it.
            drawLine(color, androidx.compose.ui.geometry.Offset(x1, y1), androidx.compose.ui.geometry.Offset(x2, y2), w, StrokeCap.Butt)
        }
        /**
         * this.size is the draw area's size, not the size parameter shadowed in the outer scope. L
         * and H are its width and height in pixels.
         */
        val L = this.size.width; val H = this.size.height
        // top-left
        seg(pad, pad + s, pad, pad); seg(pad, pad, pad + s, pad)
        // top-right
        seg(L - pad - s, pad, L - pad, pad); seg(L - pad, pad, L - pad, pad + s)
        // bottom-right
        seg(L - pad, H - pad - s, L - pad, H - pad); seg(L - pad, H - pad, L - pad - s, H - pad)
        // bottom-left
        seg(pad + s, H - pad, pad, H - pad); seg(pad, H - pad, pad, H - pad - s)
    }

/** Pulsing alpha for "live" indicators. */
@Composable
fun rememberBlink(period: Int = 700): Float {
    // Alpha runs from 1 to 0.15 over half the period, then reverses, so one bright-dim-bright
    // cycle takes the whole period. With the default 700, each direction takes 350 ms.
    val t = rememberInfiniteTransition(label = "blink")
    val a by t.animateFloat(initialValue = 1f, targetValue = 0.15f,
        animationSpec = infiniteRepeatable(tween(period / 2), RepeatMode.Reverse), label = "blink")
    // The state is read here rather than in a draw lambda, so the caller recomposes on every
    // animation frame while it uses the value.
    return a
}


// ─────────────────────────────────────────────────────────────────────────
// TAB STRIP — sliding pill
// ─────────────────────────────────────────────────────────────────────────

@Composable
fun <T> TabStrip(
    items: List<T>,
    selection: T,
    label: (T) -> String,
    count: ((T) -> Int)? = null,
    onSelect: (T) -> Unit,
) {
    // The pill's position and width come from the measured tab bounds, not fixed widths, so tabs
    // of any label length work.
    val density = LocalDensity.current
    val view = LocalView.current
    // x offset and width of each laid-out tab, keyed by index
    val bounds = remember { mutableStateMapOf<Int, Pair<Float, Float>>() }
    // A selection that is not in items gives index -1, which is coerced to 0, so the first tab is
    // highlighted.
    val idx = items.indexOf(selection).coerceAtLeast(0)
    // This is null until the selected tab has been laid out once, so no pill is drawn on the very
    // first frame.
    val target = bounds[idx]
    // Both values animate with the press spring, so the pill slides and resizes with a slight
    // overshoot. Each animation starts at its first target, which is 0 while the bounds are
    // unknown.
    val x by animateFloatAsState(target?.first ?: 0f, Mono.press(), label = "pillX")
    val w by animateFloatAsState(target?.second ?: 0f, Mono.press(), label = "pillW")

    // The pill is declared before the row inside one Box, so it draws beneath the labels. Both
    // scroll together horizontally.
    Box(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        if (target != null) {
            // The offset is applied in the placement lambda, so each frame moves the pill without
            // recomposing. The width converts the pixel value back to dp.
            Box(Modifier
                .offset { IntOffset(x.roundToInt(), 0) }
                .width(with(density) { w.toDp() })
                .height(38.dp)
                .background(Mono.c.ink, CircleShape))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            items.forEachIndexed { i, it ->
                val selected = i == idx
                // The selected label uses the background colour to stand out on the ink pill; the
                // others use the dim colour.
                val fg by animateColorAsState(if (selected) Mono.c.bg else Mono.c.dim, Mono.settle(), label = "tab")
                // Stores each tab's x relative to the Row and its width in pixels. Writing to the
                // state map recomposes the strip, and the pill then animates to the new bounds.
                val onPositioned = remember(i) {
                    { c: LayoutCoordinates ->
                        val localX = c.parentLayoutCoordinates?.localPositionOf(c, androidx.compose.ui.geometry.Offset.Zero)?.x ?: 0f
                        bounds[i] = Pair(localX, c.size.width.toFloat())
                    }
                }
                // The haptic tick fires only when the tapped tab is not already selected. onSelect
                // runs either way, so reselecting still reports.
                val onClickAction = remember(selected, view, onSelect, it) {
                    { if (!selected) Haptics.tick(view); onSelect(it) }
                }
                Row(Modifier
                    .height(38.dp)
                    .onGloballyPositioned(onPositioned)
                    .clip(CircleShape)
                    .clickable(onClick = onClickAction)
                    .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label(it), color = fg, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    // The optional count follows the label in tabular digits at 70 percent of the
                    // label colour.
                    count?.invoke(it)?.let { Text("$it", style = Mono.data(12.sp, FontWeight.Bold), color = fg.copy(.7f)) }
                }
            }
        }
    }
}

/**
 * A top app bar with an optional back button, a single-line title and trailing actions supplied by
 * the caller.
 */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)?,
    backIcon: Int = Ph.back,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The background is applied before statusBarsPadding, so it extends under the status bar. The
    // 58dp height comes after the padding, so the bar's content sits below the inset.
    Row(
        Modifier
            .background(Mono.c.bg)
            .statusBarsPadding()
            .fillMaxWidth()
            .height(58.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(icon = backIcon, contentDescription = "Back", filled = true, onClick = onBack)
        } else {
            // Without a back handler, a 12dp spacer keeps the title off the start edge.
            Spacer(Modifier.width(12.dp))
        }
        // The weighted title takes the remaining width and ellipsises, leaving room for the
        // actions at the end.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            color = Mono.c.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

@Composable
fun TextAction(
    text: String,
    bold: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A text button with a ripple clipped to a pill, unlike the tilePress controls. When disabled
    // it shows the faint colour and ignores taps.
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (enabled) Mono.c.ink else Mono.c.faint,
        fontSize = 16.sp,
        fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Bold,
    )
}

/** One-tone monochrome glyph, tinted with `color`. */
@Composable
fun Glyph(kind: GlyphKind, modifier: Modifier = Modifier, color: Color = Mono.c.ink, size: Dp = 24.dp) {
    // Decorative only: no content description is passed.
    PhIcon(res = kind.res, contentDescription = null, modifier = modifier, size = size, tint = color)
}

/* ────────────────────────── Mono ────────────────────────── */

@Composable
fun Spinner(
    color: Color = Mono.c.dim,
    size: Dp = 22.dp,
) {
    // Uses the same 2dp stroke as the spinners inside the buttons.
    CircularProgressIndicator(modifier = Modifier.size(size), color = color, strokeWidth = 2.dp)
}

/** Chevron that rotates 180° when expanded. */
@Composable
fun Disclosure(
    open: Boolean,
    tint: Color = Mono.c.dim,
) {
    // The rotation uses the press spring, so the chevron overshoots slightly past 0 or 180 degrees
    // before settling.
    val rot by animateFloatAsState(if (open) 180f else 0f, Mono.press(), label = "disclosure")
    PhIcon(Ph.caretDown, contentDescription = null, modifier = Modifier.rotate(rot), size = 13.dp, tint = tint)
}
