package cn.cydania.medical.ui.home

import androidx.compose.ui.unit.Dp

/**
 * Same forwarding as ScaleXMapper1: the stored scale and input go to scaledDpX.
 */
private class ScaleXMapper2(
    private val horizontalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp {
        return scaledDpX(horizontalScale, value)
    }
}
