package app.unroll.core

/**
 * Capture-order key from the leading number of the folder name (e.g. `102RICOH`) and the trailing
 * number of the file name (e.g. `R0000197.JPG`): `folder × 10⁷ + file number`.
 *
 * Returns null when either the folder or the file name has no such number.
 */
object RicohOrder {
	fun orderKey(
		dir: String,
		file: String,
	): Long? {
		val folder = dir.takeWhile(Char::isDigit).toLongOrNull() ?: return null
		val number = file.substringBeforeLast('.').reversed().takeWhile(Char::isDigit).reversed().toLongOrNull() ?: return null
		// Example: 102RICOH and R0000197.JPG give 102 × 10⁷ + 197 = 1020000197.
		return folder * 10_000_000L + number
	}
}
