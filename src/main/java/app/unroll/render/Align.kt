/*
 * Horizontal text anchoring choices that FrameRenderer passes to Text.draw.
 */
package app.unroll.render

enum class Align { LEFT, CENTER, RIGHT }
