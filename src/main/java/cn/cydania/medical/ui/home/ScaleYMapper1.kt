package cn.cydania.medical.ui.home

import androidx.compose.ui.unit.Dp

/**
 * Function object holding one scale; each call forwards it with the input to scaledDpY.
 */
private class ScaleYMapper1(
    private val verticalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp {
        return scaledDpY(verticalScale, value)
    }
}
