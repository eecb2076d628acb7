package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReportScaleDpSecond(
    private val scale: Float
) : (Float) -> Dp {
    /**
     * This is the same conversion as ReportScaleDpFirst, so a different scale needs a new
     * instance.
     */
    override fun invoke(value: Float): Dp = reportScreenScaleValue(scale = scale, value = value).dp
}
