package app.unroll.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable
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

/** A frame's metadata, as far as its header tells it. Unknown fields stay null. */
@Serializable
class ShotMeta {
	var make: String? = null
	var model: String? = null
	var orientation: Int? = null
	var rating: Int? = null
	/** Seconds. */
	var exposureTime: Double? = null
	var fNumber: Double? = null
	var iso: Int? = null
	/** EXIF "yyyy:MM:dd HH:mm:ss", local to the camera. */
	var dateTimeOriginal: String? = null
	/** "+01:00" style offset of [dateTimeOriginal]. */
	var offsetTime: String? = null
	/** EV. */
	var exposureBias: Double? = null
	/** Millimetres. */
	var focalLength: Double? = null
	var focalLength35: Int? = null
	var lens: String? = null
	var width: Int? = null
	var height: Int? = null
	var latitude: Double? = null
	var longitude: Double? = null
	var recipe: FilmRecipe? = null
	/** A non-Fujifilm maker's named look (Picture Control, Creative Style). */
	var look: String? = null

	/** The model, led by the maker's name when the model doesn't already start with it; "" when neither is known. */
	val cameraName: String
		get() {
			val mk = make?.trim().orEmpty()
			val md = model?.trim().orEmpty()
			val brand = mk.substringBefore(' ')
			return when {
				md.isEmpty() -> capitalizeWords(mk)
				brand.isEmpty() || md.startsWith(brand, ignoreCase = true) -> md
				else -> capitalizeWords(brand) + " " + md
			}
		}

	val hasGPS: Boolean get() = latitude != null && longitude != null

	val focalText: String? get() = focalLength?.let { trimmed(it) + "mm" }
	val apertureText: String? get() = fNumber?.let { "f/" + trimmed(it) }
	val shutterText: String?
		get() = exposureTime?.takeIf { it > 0 }?.let {
			if (it >= 1.0) trimmed(it) + "s" else "1/" + roundHalfAway(1.0 / it).toLong()
		}
	val isoText: String? get() = iso?.let { "ISO $it" }
	val biasText: String?
		get() = exposureBias?.takeIf { it != 0.0 }?.let { String.format(Locale.US, "%+.1f EV", it) }

	/** The known exposure values in one line, or "" when none is known. */
	val exposureLine: String
		get() = listOfNotNull(focalText, apertureText, shutterText, isoText, biasText).joinToString("  ")

	/** The capture instant: [dateTimeOriginal] in [offsetTime], or in the device's zone without one; null when unparsable. */
	fun captureDate(): Instant? = runCatching {
		val local = LocalDateTime.parse(dateTimeOriginal!!.trim(), EXIF_DATE)
		val zone = offsetTime?.trim()?.let { ZoneOffset.of(it) } ?: ZoneId.systemDefault()
		local.atZone(zone).toInstant()
	}.getOrNull()

	private fun trimmed(x: Double): String =
		if (x == floor(x)) x.toLong().toString() else String.format(Locale.US, "%.1f", x)

	companion object {
		val EXIF_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss", Locale.US)
	}
}
