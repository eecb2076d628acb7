/*
 * Today's report group, if there is one, kept apart from all other date groups.
 */
package cn.cydania.medical.ui.reports

data class PersonalReportColumns(
    val today: PersonalReportGroup?,
    val history: List<PersonalReportGroup>,
)
