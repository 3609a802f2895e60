package app.unroll.core

/** A position fix: latitude, longitude and accuracy. */
data class Fix(val lat: Double, val lon: Double, val acc: Double)
