/*
 * Fixes the vertical scale for landscapeScaleY; LazyItemsContent remembers one per scale and
 * passes it to ReportCard.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

internal class ReportItemVerticalDp(
    private val verticalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = landscapeScaleY(
        verticalScale = verticalScale,
        landscapeValue = value
    )
}
