package cn.cydania.medical.ui.diagnosis

/** Bitmap size plus scale for a long screenshot. */
internal data class LongScreenshotDimensions(
    val width: Int,
    val height: Int,
    val scale: Float,
)
