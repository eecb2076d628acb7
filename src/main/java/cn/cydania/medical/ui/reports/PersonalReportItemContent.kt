/*
 * Renders the list row at an index. It passes that row's report, remembered lambdas for opening
 * and scaling, and the text scale to ReportCard.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PersonalReportItemContent(
    private val items: List<PersonalReport>,
    private val onOpenReport: (PersonalReport) -> Unit,
    private val horizontalScale: Float,
    private val verticalScale: Float,
    private val textScale: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val report = items[index]
        // Keyed on the report too, so a new report at this index gets a lambda that captures it.
        val onOpen = remember(onOpenReport, report) { { onOpenReport(report) } }
        // Recreated only when the factor changes, so recompositions reuse the same lambda.
        val horizontal = remember(horizontalScale) { { v: Float -> scaleX(horizontalScale, v) } }
        val vertical = remember(verticalScale) { { v: Float -> scaleY(verticalScale, v) } }
        ReportCard(
            report,
            onOpen,
            horizontal,
            vertical,
            textScale
        )
    }
}
