/*
 * Float-to-Dp function that passes its fixed scale and the value to reviewScreenScaleValue.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReviewScaleDpFirst(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = reviewScreenScaleValue(scale = scale, value = value).dp
}
