package app.unroll.core

/**
 * Frame geometry: canvas size, photo offset and the unit u (1% of the photo's long side).
 */
class FrameGeometry(val canvasW: Double, val canvasH: Double, val photoX: Double, val photoY: Double, val u: Double) {
    companion object {
        fun of(w: Int, h: Int, o: FrameOptions, recipeRows: Int?): FrameGeometry {
            val longSide = maxOf(w, h).toDouble()
            // A 6000x4000 photo gives u = 60, so 4u of padding is 240 px.
            val u = longSide / 100.0

            // Per-style padding + bottom band in u units.
            val (pL, pT, pR, pB) = when (o.style) {
                FrameStyle.GALLERY -> listOf(4.0, 4.0, 4.0, 13.0)
                FrameStyle.CAPTION -> listOf(0.0, 0.0, 0.0, 9.0)
                FrameStyle.POLAROID -> listOf(4.5, 4.5, 4.5, 20.0)
                FrameStyle.RECIPE -> {
                    // Without a row count, three rows are assumed: a bottom band of 12 + 3 × 2.6 =
                    // 19.8u.
                    val rows = recipeRows ?: 3
                    listOf(4.0, 4.0, 4.0, 12.0 + rows * 2.6)
                }
                FrameStyle.FILM -> listOf(3.0, 9.0, 3.0, 13.0)
                FrameStyle.MINIMAL -> listOf(2.5, 2.5, 2.5, 2.5) // all sides equal
            }
            var canvasW = w + (pL + pR) * u
            var canvasH = h + (pT + pB) * u
            var photoX = pL * u
            var photoY = pT * u

            // Pad the canvas out to the target aspect ratio.
            val targetRatio = o.aspect.ratio
            if (targetRatio != null) {
                val current = canvasW / canvasH
                // A canvas wider than the target grows in height; otherwise it grows in width,
                // split evenly left and right.
                if (current > targetRatio) {
                    val newH = canvasW / targetRatio
                    // With split 0.6, 30% of the added height goes above the photo and 70% below;
                    // 1.0 splits it evenly.
                    val split = if (pB > pT) 0.6 else 1.0 // with a larger bottom band, less of the added height goes above
                    photoY += (newH - canvasH) / 2.0 * split
                    canvasH = newH
                } else {
                    val newW = canvasH * targetRatio
                    photoX += (newW - canvasW) / 2.0
                    canvasW = newW
                }
            }
            return FrameGeometry(canvasW, canvasH, photoX, photoY, u)
        }
    }
}
