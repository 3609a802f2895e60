package app.unroll.data

/** How photos are filed into albums. */
enum class AlbumMode(val label: String) {
    /**
     * Each label holds the text shown for that choice.
     */
    SINGLE("“Unroll” album"),
    PER_CAMERA("One album per camera"),
    NONE("Camera folder only"),
}
