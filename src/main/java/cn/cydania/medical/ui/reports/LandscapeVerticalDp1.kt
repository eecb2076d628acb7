/*
 * Fixes one vertical scale and passes each Float through landscapeScaleY, so a caller can use it
 * as a plain Float-to-Dp function.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

private class LandscapeVerticalDp1(
    private val verticalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = landscapeScaleY(
        verticalScale = verticalScale,
        landscapeValue = value
    )
}
