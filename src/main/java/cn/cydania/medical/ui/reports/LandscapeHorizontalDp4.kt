/*
 * Fixes one horizontal scale and passes each Float through landscapeScaleX, so a caller can use it
 * as a plain Float-to-Dp function.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

private class LandscapeHorizontalDp4(
    private val horizontalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = landscapeScaleX(
        horizontalScale = horizontalScale,
        landscapeValue = value
    )
}
