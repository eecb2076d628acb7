/*
 * Holds a scale and passes each base size to scaleSize, returning the Dp result.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp

private class ScaleSizeFunction(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(baseSize: Float): Dp = scaleSize(scale, baseSize)
}
