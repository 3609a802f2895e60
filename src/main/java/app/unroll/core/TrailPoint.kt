package app.unroll.core

import kotlinx.serialization.Serializable

/** One fix on the location trail. */
@Serializable
data class TrailPoint(
    val lat: Double,
    val lon: Double,
    val t: Long,
    val acc: Double,
)
