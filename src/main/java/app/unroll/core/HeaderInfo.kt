package app.unroll.core

/**
 * What is known about a container from its header.
 */
class HeaderInfo {
    /** Which container was recognised, or UNKNOWN. */
    var format: ShotFormat = ShotFormat.UNKNOWN
    /** The preview image range. */
    var preview: ByteRange? = null
    /** The preview image range found through the maker note. */
    var makerNotePreview: ByteRange? = null
    var meta = ShotMeta()
}
