/*
 * Bundles frame style, aspect, dark mode, caption toggles, place text and watermark flag into one
 * serializable value; its defaults give a light gallery frame.
 */
package app.unroll.core

import kotlinx.serialization.Serializable

@Serializable
data class FrameOptions(
    val style: FrameStyle = FrameStyle.GALLERY,
    val aspect: FrameAspect = FrameAspect.ORIGINAL,
    val dark: Boolean = false,

    val showExposure: Boolean = true,
    val showRecipe: Boolean = true,
    val showDate: Boolean = false,
    val showPlace: Boolean = false,
    val placeName: String? = null,
    val watermark: Boolean = true,
)
