/*
 * Each chip tests one Shot property through matches; ALL accepts every shot, and label is the
 * chip's shown text.
 */
package app.unroll.ui

import app.unroll.source.Shot

import java.time.LocalDate
import java.time.ZoneId

/** Chip filters applied to a roll's frames. */
enum class ShotFilter(val label: String) {
    ALL("All"), KEEPERS("Picks"), RATED("Rated"), LOCKED("Protected"),
    NEW("New"), RAW("RAW"), TODAY("Today");

    fun matches(s: Shot): Boolean = when (this) {
        ALL -> true
        KEEPERS -> s.isKeeper
        RATED -> s.isRated
        LOCKED -> s.isLocked
        // A shot counts as new only until it has been imported.
        NEW -> !s.wasImported
        RAW -> s.hasRAW
        // Compares calendar days in the system zone, so a shot taken at 23:30 yesterday fails even
        // if it is minutes old.
        TODAY -> s.captureDate.atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
    }
}
