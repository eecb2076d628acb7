package cn.cydania.medical.ui.home

import androidx.compose.ui.unit.Dp

/**
 * Same forwarding as ScaleYMapper1: the stored scale and input go to scaledDpY.
 */
private class ScaleYMapper2(
    private val verticalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp {
        return scaledDpY(verticalScale, value)
    }
}
