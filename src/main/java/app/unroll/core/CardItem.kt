package app.unroll.core

class CardItem<T>(
    val handle: T,
    val name: String,
    val folder: String,
    val size: Long,
    val dateMillis: Long,
    val locked: Boolean,
) {
    /**
     * Computed once from the name, while stem is rebuilt on every access.
     */
    val format: ShotFormat = ShotFormat.fromFilename(name)
    /** folder-qualified, extension-stripped, lowercased — files of one shot with different extensions share it. */
    val stem: String get() = "$folder/${name.substringBeforeLast('.')}".lowercase()
}
