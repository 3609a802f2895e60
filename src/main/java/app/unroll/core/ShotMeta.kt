package app.unroll.core

import java.util.Locale
import kotlin.math.floor

/**
 * Halves round away from zero: 2.5 becomes 3.0 and -2.5 becomes -3.0.
 */
fun roundHalfAway(x: Double): Double = if (x < 0) -floor(-x + 0.5) else floor(x + 0.5)

fun capitalizeWord(w: String): String {
	val lower = w.lowercase(Locale.ROOT)
	return if (lower.isEmpty()) lower else lower[0].titlecase(Locale.US) + lower.substring(1)
}

fun capitalizeWords(s: String): String = s.split(' ').joinToString(" ") { capitalizeWord(it) }
