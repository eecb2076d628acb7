/*
 * Renders the lazy-list row at a given index. It hands that index's report, remembered open and
 * scaling objects, and the text scale to ReportCard.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LandscapeReportItemContent(
    private val items: List<PersonalReport>,
    private val onOpenReport: (PersonalReport) -> Unit,
    private val horizontalScale: Float,
    private val verticalScale: Float,
    private val textScale: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws IndexOutOfBoundsException before anything is composed.
        val report = items[index]
        // Keyed on the report as well as the callback, so a different report at this index gets a
        // fresh object.
        val onOpen = remember(onOpenReport, report) { ReportItemOpenAction(onOpenReport, report) }
        val horizontal = remember(horizontalScale) { ReportItemHorizontalDp(horizontalScale) }
        val vertical = remember(verticalScale) { ReportItemVerticalDp(verticalScale) }
        ReportCard(
            report,
            onOpen,
            horizontal,
            vertical,
            textScale
        )
    }
}
