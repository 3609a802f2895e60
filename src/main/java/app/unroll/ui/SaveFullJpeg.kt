package app.unroll.ui

/** Saves the JPEG through MediaStore under a timestamped file name. */
internal suspend fun saveFullJpeg(context: android.content.Context, jpeg: ByteArray): app.unroll.importer.MediaStoreSaver.Saved {
    // The millisecond timestamp gives each save made at a different instant its own name.
    val name = "Unroll_${System.currentTimeMillis()}.jpg"
    return app.unroll.importer.MediaStoreSaver.saveJpeg(context, jpeg, name)
}
