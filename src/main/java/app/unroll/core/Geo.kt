package app.unroll.core

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geotag math — Haversine distance and position on recorded walks
 * at a given time.
 */
object Geo {
    /** Margin around a walk, and around its first and last points,
     *  within which a timestamp still gets a position. Surrounding
     *  points more than twice this apart are not interpolated; the
     *  nearer one is used instead. */
    private const val MAX_GAP = 15 * 60_000L

    /**
     * Great-circle distance between two fixes in metres, using a
     * spherical Earth (R = 6371000).
     */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dphi = Math.toRadians(lat2 - lat1)
        val dlam = Math.toRadians(lon2 - lon1)
        val a = sin(dphi / 2) * sin(dphi / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dlam / 2) * sin(dlam / 2)
        return 2 * r * asin(sqrt(a))
    }

    /**
     * Position on a list of walks at [t] (epoch ms). Coordinates are
     * linearly interpolated between the two points surrounding [t].
     * Returns null when no walk gives a position.
     *
     * Edges: a time before the first point of a walk within MAX_GAP
     * uses the first point directly; a time after the last point
     * similarly. Beyond MAX_GAP no position is invented.
     */
    fun location(walks: List<PhotoWalk>, t: Long, now: Long = System.currentTimeMillis()): Fix? {
        for (w in walks) {
            // A walk is tried only if t lies within 15 min (900000 ms) of its span. An open walk
            // (end null) is treated as ending at now.
            if (w.start - MAX_GAP > t) continue
            if ((w.end ?: now) + MAX_GAP < t) continue
            val pts = w.points
            if (pts.isEmpty()) continue
            // Binary search — points are stored sorted by time.
            var lo = 0
            var hi = pts.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                // This is a lower bound: lo ends at the first point with time >= t. An exact match
                // therefore lands in "after", and f becomes 1 so its coordinates are used.
                if (pts[mid].t < t) lo = mid + 1 else hi = mid
            }
            val after = pts.getOrNull(lo)
            val before = pts.getOrNull(lo - 1)
            if (before != null && after != null) {
                val span = after.t - before.t
                // Long gap between points — snap to the nearer one
                // rather than interpolating through it.
                if (span > MAX_GAP * 2) {
                    // When the gap is longer than 30 min, the nearer point is used, and a tie goes
                    // to after.
                    return if (abs(t - before.t) < abs(after.t - t)) {
                        Fix(before.lat, before.lon, before.acc)
                    } else Fix(after.lat, after.lon, after.acc)
                }
                // A span of 0 only occurs with duplicate timestamps; f=0 avoids dividing by zero.
                val f = if (span > 0) (t - before.t).toDouble() / span else 0.0
                return Fix(
                    before.lat + (after.lat - before.lat) * f,
                    before.lon + (after.lon - before.lon) * f,
                    max(before.acc, after.acc)
                )
            }
            // With no later point, the last point is used only if it is strictly less than 15 min
            // earlier.
            if (before != null && t - before.t < MAX_GAP) {
                return Fix(before.lat, before.lon, before.acc)
            }
            if (after != null && after.t - t < MAX_GAP) {
                return Fix(after.lat, after.lon, after.acc)
            }
        }
        // Walks are tried in list order, and the first one yielding a position wins.
        return null
    }

    /**
     * Walk overlapping the span of [times] that has the most points;
     * the first such walk wins ties. Returns null if [times] is empty
     * or no walk touches the span.
     */
    fun walkCovering(walks: List<PhotoWalk>, times: List<Long>, now: Long = System.currentTimeMillis()): PhotoWalk? {
        val rangeStart = times.minOrNull() ?: return null
        val rangeEnd = times.maxOrNull() ?: return null
        // Overlap is inclusive at both ends. maxByOrNull keeps the first walk among equal point
        // counts.
        return walks.filter { it.start <= rangeEnd && (it.end ?: now) >= rangeStart }
            .maxByOrNull { it.points.size }
    }
}
