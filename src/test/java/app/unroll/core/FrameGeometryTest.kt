/*
 * Pins FrameGeometry.of's canvas size and photo position for each FrameStyle and FrameAspect.
 * check rounds the four outputs to six decimals, so float noise cannot fail the exact list
 * comparison, and it labels failures with the style and aspect.
 */
package app.unroll.core

import app.unroll.core.FrameAspect.*
import app.unroll.core.FrameStyle.*
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameGeometryTest {
    private fun check(style: FrameStyle, aspect: FrameAspect, w: Int, h: Int, rows: Int?, vararg want: Double) {
        val g = FrameGeometry.of(w, h, FrameOptions(style = style, aspect = aspect), rows)
        assertEquals("$style $aspect", want.toList(), listOf(g.canvasW, g.canvasH, g.photoX, g.photoY).map { Math.round(it * 1e6) / 1e6 })
    }

    @Test fun eachStylePadsThePhotoByItsOwnBands() {
        // 1000×500: u = 10 px.
        check(GALLERY, ORIGINAL, 1000, 500, null, 1080.0, 670.0, 40.0, 40.0)
        check(CAPTION, ORIGINAL, 1000, 500, null, 1000.0, 590.0, 0.0, 0.0)
        check(POLAROID, ORIGINAL, 1000, 500, null, 1090.0, 745.0, 45.0, 45.0)
        check(RECIPE, ORIGINAL, 1000, 500, null, 1080.0, 738.0, 40.0, 40.0)
        // Passing 5 rows grows the RECIPE canvas from 738 to 790 high, with the photo's position
        // unchanged.
        check(RECIPE, ORIGINAL, 1000, 500, 5, 1080.0, 790.0, 40.0, 40.0)
        check(FILM, ORIGINAL, 1000, 500, null, 1060.0, 720.0, 30.0, 90.0)
        check(MINIMAL, ORIGINAL, 1000, 500, null, 1050.0, 550.0, 25.0, 25.0)
    }

    @Test fun aspectsPadTheCanvasOut() {
        // Too wide: taller, with less of the added height above when the bottom band is larger.
        check(GALLERY, SQUARE, 1000, 500, null, 1080.0, 1080.0, 40.0, 163.0)
        check(GALLERY, STORY, 1000, 500, null, 1080.0, 1920.0, 40.0, 415.0)
        check(MINIMAL, SQUARE, 1000, 500, null, 1050.0, 1050.0, 25.0, 275.0)
        // Too narrow: wider, evenly on both sides.
        check(GALLERY, PORTRAIT, 500, 1000, null, 936.0, 1170.0, 218.0, 40.0)
    }
}
