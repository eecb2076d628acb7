/*
 * Binds a horizontal scale factor, forwarding each value with it to scaleX.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

private class PersonalReportsHorizontalScale(
    private val horizontalScale: Float,
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = scaleX(horizontalScale, value)
}
