/*
 * Captures a scale as a (Float) -> Dp function that forwards to scaleSize.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp

private class ScaleSizeFunctionAlt(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(baseSize: Float): Dp = scaleSize(scale, baseSize)
}
