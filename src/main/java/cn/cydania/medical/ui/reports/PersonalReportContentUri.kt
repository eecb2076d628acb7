/*
 * Returns a report's contentUri, packaged as a reusable function object.
 */
package cn.cydania.medical.ui.reports

internal object PersonalReportContentUri : (PersonalReport) -> String {
    override fun invoke(report: PersonalReport): String = report.contentUri
}
