/*
 * Converts a float to Dp through reportScreenScaleValue, using the scale fixed when constructed.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReportEndButtonScaleDp(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = reportScreenScaleValue(scale = scale, value = value).dp
}
