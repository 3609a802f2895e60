/*
 * Classifies a shot by its filename extension, ignoring case, and flags the RAW formats;
 * unrecognised extensions map to UNKNOWN.
 */
package app.unroll.core

enum class ShotFormat {
	JPEG,
	HEIF,
	RAF,
	CR3,
	TIFF_RAW,
	VIDEO,
	UNKNOWN,
	;

	val isRAW: Boolean
		get() = this == RAF || this == CR3 || this == TIFF_RAW

	companion object {
		/**
		 * A name with no dot gives an empty extension and so UNKNOWN; for "a.tar.CR3" only "cr3"
		 * is checked.
		 */
		fun fromFilename(name: String): ShotFormat =
			when (name.substringAfterLast('.', "").lowercase()) {
				"jpg", "jpeg" -> JPEG
				"heic", "heif", "hif" -> HEIF
				"raf" -> RAF
				"cr3" -> CR3
				"dng", "nef", "cr2", "arw", "orf", "rw2", "srw",
				"3fr", "erf", "iiq", "nrw", "pef", "rwl", "sr2", "srf", "x3f",
					-> TIFF_RAW
				"mov", "mp4", "m4v", "avi", "mts" -> VIDEO
				else -> UNKNOWN
			}
	}
}
