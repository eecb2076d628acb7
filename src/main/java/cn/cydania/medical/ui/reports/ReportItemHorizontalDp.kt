/*
 * Fixes the horizontal scale for landscapeScaleX; LazyItemsContent remembers one per scale and
 * passes it to ReportCard.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.ui.unit.Dp

internal class ReportItemHorizontalDp(
    private val horizontalScale: Float
) : (Float) -> Dp {
    override fun invoke(value: Float): Dp = landscapeScaleX(
        horizontalScale = horizontalScale,
        landscapeValue = value
    )
}
