/*
 * Draws the lazy-list item at one index: it looks up the report, builds its open action and the
 * two scale functions, and passes them with the text scale to ReportCard.
 */
package cn.cydania.medical.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class LazyItemsContent(
    private val items: List<PersonalReport>,
    private val onOpenReport: (PersonalReport) -> Unit,
    private val horizontalScale: Float,
    private val verticalScale: Float,
    private val textScale: Float
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val report = items[index]
        // Keyed on the callback and the report, so the action is rebuilt only when one of them
        // changes.
        val openReport = remember(onOpenReport, report) {
            ReportItemOpenAction(onOpenReport, report)
        }
        // Keyed only on its scale, so every item that shares that scale gets an equal function,
        // and a new scale forces a new one.
        val horizontalDp = remember(horizontalScale) {
            ReportItemHorizontalDp(horizontalScale)
        }
        val verticalDp = remember(verticalScale) {
            ReportItemVerticalDp(verticalScale)
        }
        ReportCard(
            report,
            openReport,
            horizontalDp,
            verticalDp,
            textScale
        )
    }
}
