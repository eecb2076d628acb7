/*
 * Callable as (Float) -> Dp, wrapping reviewScreenScaleValue's result for its stored scale in Dp.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReviewScaleDpFourth(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = reviewScreenScaleValue(scale = scale, value = value).dp
}
