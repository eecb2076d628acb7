package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReportContentScaleDp(
    private val scale: Float
) : (Float) -> Dp {
    /**
     * This is the same conversion as ReportLayoutScaleDp, so a different scale needs a new
     * instance.
     */
    override fun invoke(value: Float): Dp = reportScreenScaleValue(scale = scale, value = value).dp
}
