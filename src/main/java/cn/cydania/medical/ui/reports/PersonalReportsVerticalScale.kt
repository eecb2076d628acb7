/*
 * Binds a vertical scale factor, forwarding each value to scaleY.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

private class PersonalReportsVerticalScale(
    private val verticalScale: Float,
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = scaleY(verticalScale, value)
}
