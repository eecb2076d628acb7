/*
 * Maps a float to Dp by calling reviewScreenScaleValue with the constructor-fixed scale, then
 * wrapping.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ReviewScaleDpSecond(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = reviewScreenScaleValue(scale = scale, value = value).dp
}
