package app.unroll.core

import kotlinx.serialization.Serializable

/** A timed photo-walk session.
 *  
 *  Walks with no GPS points are allowed; their `distanceMeters == 0`.
 */
@Serializable
data class PhotoWalk(
	val id: String,
	val start: Long,
	val end: Long? = null,
	val points: List<TrailPoint> = emptyList(),
	val isDemo: Boolean = false,
) {
	val distanceMeters: Double
		get() =
			points.zipWithNext().sumOf { (a, b) ->
				Geo.distance(a.lat, a.lon, b.lat, b.lon)
			}

	fun durationMillis(now: Long = System.currentTimeMillis()): Long {
		// An open walk ends at its last point's time; only a walk with no end and no points runs
		// until now.
		val resolvedEnd = end ?: points.lastOrNull()?.t ?: now
		return resolvedEnd - start
	}
}
