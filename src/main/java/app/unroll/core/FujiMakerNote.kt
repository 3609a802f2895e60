package app.unroll.core

/**
 * Fujifilm camera recipe from the FUJIFILM MakerNote in the EXIF
 * blob. Tag and value names follow ExifTool's Fujifilm.pm.
 */
object FujiMakerNote {
    /** ExifTool's Fujifilm.pm tag IDs. */
    object Tag {
        const val FILM_MODE = 0x1401                    // "FilmMode"
        const val DYNAMIC_RANGE_SETTING = 0x1402        // 0 = Auto, otherwise manual
        const val COLOR_CHROME = 0x1048                 // Off/Weak/Strong
        const val RATING = 0x1431                       // star rating (Fuji native)

        // ── Tone / color (0x1000-range) ───────────────────────────
        const val SHARPNESS = 0x1001
        const val WHITE_BALANCE = 0x1002
        const val SATURATION = 0x1003                   // color level, or a monochrome mode
        const val HIGHLIGHT_TONE = 0x1041               // value = -raw / 16
        const val SHADOW_TONE = 0x1040                  // same encoding

        const val COLOR_CHROME_BLUE = 0x104E            // -- "CC Blue": Off/Weak/Strong
        const val CLARITY = 0x100F                      // raw / 1000
        const val NOISE_REDUCTION = 0x100E

        // ── Grain roughness ───────────────────────────────────────
        const val GRAIN_ROUGHNESS = 0x1047              // 0=Off, 16=Weak/Small, 32=Weak, 48=Strong/Small, 64=Strong

        // ── White Balance fine-tune ───────────────────────────────
        // Two values: red (entry 0) and blue (entry 1). Divided by 20
        // when both are multiples of 20.
        const val WB_FINE_TUNE = 0x100A

        // Kelvin temperature. Only read when WHITE_BALANCE is Kelvin.
        const val COLOR_TEMPERATURE = 0x1005

        // ── Per-shot dynamic range ────────────────────────────────
        // Used as "DR<value>" when it is 100 or more and
        // DYNAMIC_RANGE_SETTING isn't Auto.
        const val DEVELOPMENT_DR = 0x1403

        // ── Dynamic Range Priority ────────────────────────────────
        // Stored in three IFD entries:
        //   DRANGE_PRIORITY       = mode flag (0=Auto, 1=Fixed)
        //   DRANGE_PRIORITY_AUTO  = Auto-mode level
        //   DRANGE_PRIORITY_FIXED = Fixed-mode level (1=Weak, 2=Strong)
        // Only one of the two levels is meaningful depending on the mode.
        const val DRANGE_PRIORITY = 0x1443
        const val DRANGE_PRIORITY_AUTO = 0x1444
        const val DRANGE_PRIORITY_FIXED = 0x1445

        // ── Grain size (separate from roughness) ──────────────────
        const val GRAIN_SIZE = 0x104C                   // 16=Small, 32=Large

        // ── Black & white tone tuning (Mono only) ─────────────────
        // Read as signed 8-bit values.
        const val BW_WARM_COOL = 0x1049
        const val BW_MAGENTA_GREEN = 0x104B
    }

    /** Bundle returned by [parse] — recipe is null when no Fuji header
     *  or film mode is found; rating is null when the tag is absent. */
    class Result(val recipe: FilmRecipe?, val rating: Int?)

    /**
     * Both 512 and 1024 map to "Velvia".
     */
    val filmModes = mapOf(
        0 to "Provia",
        256 to "Studio Portrait",
        272 to "Studio Portrait Enhanced Saturation",
        288 to "Astia",
        304 to "Studio Portrait Sharp",
        512 to "Velvia",
        768 to "Studio Portrait Ex",
        1024 to "Velvia",
        1280 to "Pro Neg. Std",
        1281 to "Pro Neg. Hi",
        1536 to "Classic Chrome",
        1792 to "Eterna",
        2048 to "Classic Negative",
        2304 to "Eterna Bleach Bypass",
        2560 to "Nostalgic Neg.",
        2816 to "Reala Ace"
    )

    // Tag SATURATION shares its value space with the monochrome modes;
    // any of these makes the mono name the recipe name.
    val monoModes = mapOf(
        0x0300 to "Monochrome",
        0x0301 to "Monochrome + R",
        0x0302 to "Monochrome + Ye",
        0x0303 to "Monochrome + G",
        0x0310 to "Sepia",
        0x0500 to "Acros",
        0x0501 to "Acros + R",
        0x0502 to "Acros + Ye",
        0x0503 to "Acros + G"
    )

    val colorLevels = mapOf(
        0x000 to "0",
        0x080 to "+1",
        0x100 to "+2",
        0x0C0 to "+3",
        0x0E0 to "+4",
        0x180 to "-1",
        0x400 to "-2",
        0x4C0 to "-3",
        0x4E0 to "-4",
        0x200 to "Low"
    )

    val sharpnessLevels = mapOf(
        0 to "-4",
        1 to "-3",
        2 to "-2",
        3 to "0",
        4 to "+2",
        5 to "+3",
        6 to "+4",
        0x82 to "-1",
        0x84 to "+1"
    )

    val nrLevels = mapOf(
        0 to "0",
        256 to "+2",
        384 to "+1",
        448 to "+3",
        480 to "+4",
        512 to "-2",
        640 to "-1",
        704 to "-3",
        736 to "-4"
    )

    val whiteBalances = mapOf(
        0x0000 to "Auto",
        0x0001 to "Auto (White Priority)",
        0x0002 to "Auto (Ambience Priority)",
        0x0100 to "Daylight",
        0x0200 to "Cloudy",
        0x0300 to "Fluorescent 1",
        0x0301 to "Fluorescent 2",
        0x0302 to "Fluorescent 3",
        0x0303 to "Fluorescent 4",
        0x0304 to "Fluorescent 5",
        0x0400 to "Incandescent",
        0x0500 to "Flash",
        0x0600 to "Underwater",
        0x0F00 to "Custom 1",
        0x0F01 to "Custom 2",
        0x0F02 to "Custom 3",
        0x0F03 to "Custom 4",
        0x0F04 to "Custom 5",
        0x0FF0 to "Kelvin"
    )

    /** Off/Weak/Strong scale shared by grain, Color Chrome and
     *  Color Chrome Blue. Raw values 0/32/64. */
    fun effect(v: Int?): String? = when (v) {
        0 -> "Off"; 32 -> "Weak"; 64 -> "Strong"
        else -> null
    }

    /** Maps GRAIN_ROUGHNESS to a roughness label plus the grain size
     *  it implies, if any. */
    fun grainRoughness(v: Int?): Pair<String, String?>? = when (v) {
        // Values 16 and 48 are not on the shared 0/32/64 scale, so they are handled here before
        // falling back to effect.
        16 -> "Weak" to "Small"
        48 -> "Strong" to "Small"
        else -> effect(v)?.let { it to null }
    }

    fun parse(v: ByteView, start: Int): Result {
        if (!v.matches(start, "FUJIFILM")) return Result(null, null)
        // The IFD offset sits right after the 8-byte "FUJIFILM" header, and entries resolve
        // against start.
        val ifdOffset = v.u32(start + 8, true) ?: return Result(null, null)
        val t = TiffStructure(v, start, true)
        // An empty IFD yields neither recipe nor rating.
        val e = t.entries(ifdOffset).ifEmpty { return Result(null, null) }

        // First value of the entry with this tag, as an Int.
        fun int(id: Int): Int? = t.int(tag(e, id))?.toInt()

        val rating = int(Tag.RATING)

        val colorValue = int(Tag.SATURATION)
        // The SATURATION value is checked for a monochrome mode before FILM_MODE. A monochrome
        // recipe therefore needs no FILM_MODE entry and takes its name from the mono table.
        val isMono = colorValue != null && monoModes.containsKey(colorValue)
        val recipeName: String
        if (isMono) {
            recipeName = monoModes[colorValue]!!
        } else {
            // With no film mode and no mono value there is no recipe, but the rating read above is
            // still returned.
            val mode = int(Tag.FILM_MODE) ?: return Result(null, rating)
            // An unknown mode keeps its value in uppercase hex, for example 2817 gives "Film sim
            // 0xB01".
            recipeName = filmModes[mode] ?: "Film sim 0x" + mode.toString(16).uppercase()
        }
        val r = FilmRecipe(recipeName)

        // If the roughness is unknown, grainEffect is left unset. "Off" never carries a size.
        // GRAIN_SIZE overrides the implied size, so raw 16 with size 32 gives "Weak, Large", and
        // raw 32 without a size gives "Weak".
        grainRoughness(int(Tag.GRAIN_ROUGHNESS))?.let { (roughness, ambiguousSize) ->
            if (roughness == "Off") r.grainEffect = "Off"
            else {
                val sizeRaw = int(Tag.GRAIN_SIZE)
                val size = when (sizeRaw) {
                    16 -> "Small"
                    32 -> "Large"
                    else -> ambiguousSize  // size implied by roughness, if any
                }
                r.grainEffect = listOfNotNull(roughness, size).joinToString(", ")
            }
        }
        r.colorChrome = effect(int(Tag.COLOR_CHROME))
        r.colorChromeBlue = effect(int(Tag.COLOR_CHROME_BLUE))

        val whiteBalance = int(Tag.WHITE_BALANCE)
        if (whiteBalance != null) {
            // An unknown balance is shown in lowercase unpadded hex, for example 0x700 gives "WB
            // 700".
            r.whiteBalance = whiteBalances[whiteBalance] ?: "WB ${whiteBalance.toString(16)}"
            // 0xFF0 is the "Kelvin" key; the temperature is read only for it.
            if (whiteBalance == 0xFF0) r.kelvin = int(Tag.COLOR_TEMPERATURE)
        }

        val fineTune = tag(e, Tag.WB_FINE_TUNE)
        if (fineTune != null && fineTune.count >= 2) {
            val red = t.int(fineTune, 0)?.toInt()
            val blue = t.int(fineTune, 1)?.toInt()
            if (red != null && blue != null) {
                // The fine-tune values are scaled only when both are multiples of 20, so the two
                // stay on the same scale. For example, 40/-60 gives 2/-3, but 40/-50 stays 40/-50.
                r.wbShiftRed = if (red % 20 == 0 && blue % 20 == 0) red / 20 else red
                r.wbShiftBlue = if (red % 20 == 0 && blue % 20 == 0) blue / 20 else blue
            }
        }

        val drMaster = int(Tag.DYNAMIC_RANGE_SETTING)
        // An absent setting (null) is not Auto, so DEVELOPMENT_DR is still consulted. Values under
        // 100 are ignored, and 400 gives "DR400".
        if (drMaster == 0) r.dynamicRange = "DR-Auto"
        else {
            val pinned = int(Tag.DEVELOPMENT_DR)
            if (pinned != null && pinned >= 100) r.dynamicRange = "DR$pinned"
        }

        // Dynamic Range Priority: mode flag plus the auto and fixed levels.
        r.dRangePriority = dRangePriority(
            int(Tag.DRANGE_PRIORITY),
            int(Tag.DRANGE_PRIORITY_AUTO),
            int(Tag.DRANGE_PRIORITY_FIXED)
        )

        // Tone is stored negated in sixteenths, so raw 32 gives -2.0 and raw -24 gives 1.5. Adding
        // 0.0 turns the -0.0 from raw 0 into 0.0.
        int(Tag.HIGHLIGHT_TONE)?.let { r.highlight = -it.toDouble() / 16.0 + 0.0 }
        int(Tag.SHADOW_TONE)?.let { r.shadow = -it.toDouble() / 16.0 + 0.0 }

        if (!isMono && colorValue != null) {
            // A level missing from colorLevels leaves color null.
            r.color = colorLevels[colorValue]
        }

        int(Tag.SHARPNESS)?.let { r.sharpness = sharpnessLevels[it] }

        val nrRaw = int(Tag.NOISE_REDUCTION)
        if (nrRaw != null) r.noiseReduction = nrLevels[nrRaw]

        val clarity = int(Tag.CLARITY)
        // Integer division truncates toward zero, so 5000 gives 5 and -1500 gives -1.
        if (clarity != null) r.clarity = clarity / 1000

        if (r.isMonochrome) {
            // Signed 8-bit tone values.
            r.monoWarmCool = int(Tag.BW_WARM_COOL)?.toByte()?.toInt()
            r.monoMagentaGreen = int(Tag.BW_MAGENTA_GREEN)?.toByte()?.toInt()
        }

        return Result(r, rating)
    }

    /** Maps the Dynamic Range Priority mode flag and per-mode level to
     *  a label: mode 0 (Auto) with level 1..3 gives "Auto", mode 1
     *  (Fixed) gives "Weak" or "Strong". Null otherwise.
     */
    fun dRangePriority(mode: Int?, autoLevel: Int?, fixedLevel: Int?): String? = when (mode) {
        // A missing level, or one outside 1..3, gives null.
        0 -> if (autoLevel in 1..3) "Auto" else null
        1 -> when (fixedLevel) { 1 -> "Weak"; 2 -> "Strong"; else -> null }
        else -> null
    }
}
