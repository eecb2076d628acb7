/*
 * Turns a fixed control scale into a base-size-to-Dp function that delegates to controlSize.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.unit.Dp

private class ControlSizeFunction(
    private val controlScale: Float
) : (Float) -> Dp {
    override fun invoke(baseSize: Float): Dp = controlSize(controlScale, baseSize)
}
