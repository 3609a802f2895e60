/*
 * Checks Geo.location, which turns a time into a position from recorded walks, and
 * Geo.walkCovering, which picks the walk for a set of shot times. Walks hold TrailPoints in
 * millis. The tests show straight-line interpolation between close fixes, snapping to the nearer
 * fix across long gaps, a 15-minute margin around the ends, and open walks that run until now.
 */
package app.unroll.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class GeoTest {
    private val min = 60_000L

    /**
     * Reduces a fix to a triple so each case compares latitude, longitude and accuracy at once;
     * now defaults to 0.
     */
    private fun at(walks: List<PhotoWalk>, t: Long, now: Long = 0) = Geo.location(walks, t, now)?.let { Triple(it.lat, it.lon, it.acc) }

    @Test fun demoFramesGetTheirPlaceOnTheDemoWalk() {
        val walk = DemoRoll.walk(NOW, ZONE)
        for (i in listOf(0, 17, 41)) {
            val date = demoSpec(i).date
            // Each sampled demo frame's capture time must fall on the demo walk, within 1e-4
            // degrees of DemoRoll.coordinate.
            val fix = Geo.location(listOf(walk), date.toEpochMilli())!!
            val (lat, lon) = DemoRoll.coordinate(date, NOW, ZONE)
            assertEquals(lat, fix.lat, 1e-4)
            assertEquals(lon, fix.lon, 1e-4)
        }
    }

    @Test fun locationInterpolatesSnapsAcrossLongGapsAndStopsAtTheMargin() {
        val w = PhotoWalk("w", 5 * min, 80 * min, listOf(TrailPoint(10.0, 20.0, 10 * min, 5.0),
            TrailPoint(11.0, 22.0, 20 * min, 9.0), TrailPoint(12.0, 24.0, 80 * min, 4.0)))
        val walks = listOf(w)
        // Halfway between the 10- and 20-minute fixes gives 10.5, 21.0; the accuracy is 9.0, the
        // larger of 5 and 9.
        assertEquals(Triple(10.5, 21.0, 9.0), at(walks, 15 * min))
        assertEquals(Triple(11.0, 22.0, 9.0), at(walks, 20 * min))
        // An hour between fixes: the nearer one, not a line through the gap.
        assertEquals(Triple(11.0, 22.0, 9.0), at(walks, 40 * min))
        // At 60 minutes the 80-minute fix, 20 away, is nearer than the 20-minute one, 40 away.
        assertEquals(Triple(12.0, 24.0, 4.0), at(walks, 60 * min))
        // Before the first and after the last fix, within 15 minutes.
        assertEquals(Triple(10.0, 20.0, 5.0), at(walks, 0))
        assertEquals(Triple(12.0, 24.0, 4.0), at(walks, 94 * min))
        assertNull(at(walks, 96 * min))
        assertNull(at(walks, -11 * min))
        // An open walk runs until now, but its last fix only serves 15 minutes.
        val open = listOf(w.copy(end = null, points = w.points.take(2)))
        // The open walk's last fix is at 20 minutes, so 34 is within the margin and 36 is not,
        // even though now is 60.
        assertEquals(Triple(11.0, 22.0, 9.0), at(open, 34 * min, now = 60 * min))
        assertNull(at(open, 36 * min, now = 60 * min))
        assertNull(at(listOf(PhotoWalk("empty", 0, 100 * min)), 50 * min))
        // The first walk that gives a position wins.
        val other = PhotoWalk("o", 0, 100 * min, listOf(TrailPoint(1.0, 2.0, 15 * min, 3.0)))
        // Both walks cover 15 minutes; the one listed first answers.
        assertEquals(Triple(1.0, 2.0, 3.0), at(listOf(other, w), 15 * min))
    }

    @Test fun walkCoveringPicksTheOverlappingWalkWithMostPoints() {
        fun walk(start: Long, end: Long?, n: Int) = PhotoWalk("$start", start, end, List(n) { TrailPoint(0.0, 0.0, start + it, 1.0) })
        val a = walk(0, 100, 3); val b = walk(50, 200, 5); val c = walk(300, 400, 9); val d = walk(500, null, 2)
        val walks = listOf(a, b, c, d)
        // Both times fall in a (0 to 100) and in b (50 to 200); b has 5 points against a's 3.
        assertSame(b, Geo.walkCovering(walks, listOf(90, 60), now = 700))
        assertSame(a, Geo.walkCovering(walks, listOf(10, 20), now = 700))
        // Touching ends count: b ends at 200, c starts at 300.
        assertSame(c, Geo.walkCovering(walks, listOf(200, 300), now = 700))
        // d has no end, so it covers from 500 up to now, 700.
        assertSame(d, Geo.walkCovering(walks, listOf(650), now = 700))
        assertNull(Geo.walkCovering(walks, listOf(250), now = 700))
        assertNull(Geo.walkCovering(walks, emptyList(), now = 700))
    }
}
