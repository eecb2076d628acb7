/*
 * Function object mapping a float to Dp via reportScreenScaleValue with its constructor-fixed
 * scale.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReportLayoutScaleDp(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = reportScreenScaleValue(scale = scale, value = value).dp
}
