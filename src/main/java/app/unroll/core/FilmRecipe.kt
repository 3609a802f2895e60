package app.unroll.core

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A Fujifilm “film simulation” recipe — the settings for a camera’s
 * look (name, grain, color chrome, WB, D-Range, fine tune, clarity,
 * and monochrome toning). All optional except the simulation name;
 * settings a recipe doesn’t specify are left out.
 */
@Serializable
data class FilmRecipe(
    var filmSimulation: String,
    var grainEffect: String? = null,
    var colorChrome: String? = null,
    var colorChromeBlue: String? = null,
    var whiteBalance: String? = null,
    var kelvin: Int? = null,              // when whiteBalance == "Kelvin"
    var wbShiftRed: Int? = null,          // WB shift towards red, can be negative
    var wbShiftBlue: Int? = null,         // WB shift towards blue, can be negative
    var dynamicRange: String? = null,
    var dRangePriority: String? = null,
    var highlight: Double? = null,
    var shadow: Double? = null,
    var color: String? = null,
    var sharpness: String? = null,
    var noiseReduction: String? = null,
    var clarity: Int? = null,
    var monoWarmCool: Int? = null,        // monochrome only
    var monoMagentaGreen: Int? = null,    // monochrome only
) {
    val isMonochrome: Boolean
        get() {
            // Case-insensitive substring match, so any simulation name containing "acros",
            // "monochrome" or "sepia" counts as monochrome.
            val s = filmSimulation.lowercase()
            return "acros" in s || "monochrome" in s || "sepia" in s
        }

    /** "Kelvin" collapses to the number; WB shift appends when non-zero. */
    val wbText: String?
        get() {
            var wb = whiteBalance ?: return null
            // The number replaces the text only when whiteBalance is exactly "Kelvin"; a kelvin
            // value with any other white balance is ignored.
            kelvin?.let { if (wb == "Kelvin") wb = "${it}K" }
            val r = wbShiftRed ?: 0
            val b = wbShiftBlue ?: 0
            // A missing shift counts as 0, so one set side still prints both, e.g. red 2 and blue
            // null gives "Auto, +2 Red & 0 Blue".
            if (r != 0 || b != 0) wb += ", ${signed(r)} Red & ${signed(b)} Blue"
            return wb
        }

    /** Ordered label→value rows, key facts first. Monochromatic Color only
     *  appears for monochrome sims. */
    val rows: List<Pair<String, String>>
        get() {
            // This order also drives signature, so reordering or relabelling rows changes every
            // signature.
            val r = mutableListOf<Pair<String, String>>()
            r += "Film Simulation" to filmSimulation
            grainEffect?.let { r += "Grain Effect" to it }
            colorChrome?.let { r += "Color Chrome Effect" to it }
            colorChromeBlue?.let { r += "Color Chrome FX Blue" to it }
            wbText?.let { r += "White Balance" to it }
            // If D Range Priority is present, show it alone and omit
            // manual DR / Highlight / Shadow.
            dRangePriority?.let {
                r += "D-Range Priority" to it
            } ?: run {
                dynamicRange?.let { r += "Dynamic Range" to it }
                highlight?.let { r += "Highlight" to signed(it) }
                shadow?.let { r += "Shadow" to signed(it) }
            }
            // Color is dropped for monochrome sims even when set.
            color?.let { if (!isMonochrome) r += "Color" to it }
            val wc = monoWarmCool
            // The row needs monoWarmCool; a missing magenta-green value prints as 0.
            if (isMonochrome && wc != null) {
                r += "Monochromatic Color" to
                    "WC ${signed(wc)} MG ${signed(monoMagentaGreen ?: 0)}"
            }
            sharpness?.let { r += "Sharpness" to it }
            noiseReduction?.let { r += "High ISO NR" to it }
            clarity?.let { r += "Clarity" to signed(it) }
            return r
        }

    /** Compact label/value fingerprint of all rows. */
    val signature: String get() = rows.joinToString("|") { "${it.first}=${it.second}" }

    /** One-line at-a-glance summary. */
    val shortLine: String
        get() {
            val parts = mutableListOf(filmSimulation)
            val drp = dRangePriority
            if (drp != null) {
                parts += "DRP ${drp}"
            } else {
                dynamicRange?.let { parts += it }
                val tone = buildString {
                    highlight?.let { append("H").append(signed(it)) }
                    // The space is added only after a highlight, e.g. "H-1 S+2", or just "S+2".
                    shadow?.let { if (isNotEmpty()) append(" "); append("S").append(signed(it)) }
                }
                if (tone.isNotEmpty()) parts += tone
            }
            return parts.joinToString(" · ")
        }

    companion object {
        /**
         * Only positives get a sign: 3 gives "+3", 0 gives "0", -2 gives "-2".
         */
        fun signed(v: Int): String = if (v > 0) "+$v" else "$v"

        /** Drop the ".0" on whole values but keep one decimal otherwise. */
        fun signed(v: Double): String {
            // 1.0 gives "+1", 0.5 gives "+0.5", -1.5 gives "-1.5"; other values are rounded to one
            // decimal.
            val s = if (v % 1.0 == 0.0) v.toLong().toString()
                    else String.format(Locale.US, "%.1f", v)
            return if (v > 0) "+$s" else s
        }
    }
}
