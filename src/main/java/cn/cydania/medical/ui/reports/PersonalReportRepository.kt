/*
 * Source of personal reports, with the media store class as one implementation.
 */
package cn.cydania.medical.ui.reports

interface PersonalReportRepository {
    fun loadReports(): List<PersonalReport>
}
