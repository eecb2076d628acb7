/*
 * Binds one report to the open callback; LazyItemsContent remembers it for each report and passes
 * it to ReportCard.
 */
package cn.cydania.medical.ui.reports

internal class ReportItemOpenAction(
    private val onOpenReport: (PersonalReport) -> Unit,
    private val report: PersonalReport
) : () -> Unit {
    override fun invoke() {
        onOpenReport(report)
    }
}
