/*
 * Groups card items by stem and turns each group into one PairedShot, with a developed frame as
 * the primary and a RAW frame attached to it.
 */
package app.unroll.core

object Pairing {
    val mediaExtensions = setOf(
        "jpg", "jpeg", "heic", "heif", "hif",
        "raf", "cr3", "arw", "nef", "nrw", "dng", "cr2", "orf", "rw2", "pef", "srw", "3fr", "iiq", "rwl", "x3f",
        "mov", "mp4", "mts", "m4v",
    )

    /**
     * The match ignores case, and a name with no dot has an empty extension, so it never matches.
     */
    fun isMedia(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in mediaExtensions

    /** Pair developed + RAW frames by stem; skip media Unroll does not understand. */
    fun <T> pair(items: List<CardItem<T>>): List<PairedShot<T>> {
        val groups = LinkedHashMap<String, MutableList<CardItem<T>>>()
        // Items of UNKNOWN format are dropped, and LinkedHashMap keeps the groups in first-seen
        // order.
        for (item in items) if (item.format != ShotFormat.UNKNOWN) groups.getOrPut(item.stem) { mutableListOf() }.add(item)
        val all = groups.values.flatten()
        // When more than one item exists and all of them are locked, no shot is marked locked; the
        // flag only marks shots whose group has a locked item.
        val cardLocked = all.size > 1 && all.all { it.locked }
        return groups.values.mapNotNull { group ->
            val developed = group.firstOrNull { it.format == ShotFormat.JPEG || it.format == ShotFormat.HEIF || it.format == ShotFormat.VIDEO }
            val raw = group.firstOrNull { it.format.isRAW }
            // For IMG_1.jpg plus IMG_1.raf, the JPEG becomes the primary and the RAF the raw; a
            // group with only a RAW file uses it as the primary with raw null, and a group with
            // neither kind is dropped.
            val primary = developed ?: raw ?: return@mapNotNull null
            PairedShot(primary, raw.takeIf { developed != null }, !cardLocked && group.any { it.locked })
        }
    }
}
