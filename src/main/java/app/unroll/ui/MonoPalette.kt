package app.unroll.ui

import androidx.compose.ui.graphics.Color

// "Mono" look: every color is ink on paper, with stark contrast and hairline
// rules as structure instead of chrome.
data class MonoPalette(
    val bg: Color,        // page background
    val surface: Color,   // cards, inset panels
    val raised: Color,    // sheets, dialogs
    val ink: Color,       // primary text / glyphs
    val dim: Color,       // secondary text
    val faint: Color,     // tertiary: labels, captions, placeholders
    val line: Color,      // hairline rules, card borders
    val tile: Color,      // icon tiles, pills, chips, track rails
    val hero: Color,      // hero fill
    val shadow: Color,    // faint elevation tint
    val dark: Boolean,
)

/** The accent of a monochrome palette is its ink. */
val MonoPalette.accent: Color get() = ink
