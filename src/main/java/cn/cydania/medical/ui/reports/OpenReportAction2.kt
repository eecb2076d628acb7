/*
 * Binds one report to the open callback and yields a no-argument action that opens it.
 */
package cn.cydania.medical.ui.reports

private class OpenReportAction2(
    private val onOpenReport: (PersonalReport) -> Unit,
    private val report: PersonalReport
) : () -> Unit {
    override fun invoke() {
        onOpenReport(report)
    }
}
