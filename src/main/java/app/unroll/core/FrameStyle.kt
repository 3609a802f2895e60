/*
 * Lists the frame styles, each with the display label shown for it.
 */
package app.unroll.core

import kotlinx.serialization.Serializable

@Serializable
enum class FrameStyle(val label: String) {
    GALLERY("Gallery"),
    CAPTION("Caption Bar"),
    POLAROID("Instant"),
    RECIPE("Recipe Card"),
    FILM("Film Strip"),
    MINIMAL("Thin");

    /**
     * Three of the six styles count as pro: RECIPE, FILM and POLAROID.
     */
    val isPro: Boolean get() = this == RECIPE || this == FILM || this == POLAROID
}
