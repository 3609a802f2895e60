package app.unroll.core

import kotlinx.serialization.Serializable

/** ORIGINAL ratio null = keep the natural fit box. */
@Serializable
enum class FrameAspect(val label: String, val ratio: Double?) {
    /**
     * Ratio is width over height, so 4:5 is 0.8; null adds no padding.
     */
    ORIGINAL("Fit", null),
    SQUARE("1:1", 1.0),
    PORTRAIT("4:5", 0.8),
    STORY("9:16", 0.5625),
}
