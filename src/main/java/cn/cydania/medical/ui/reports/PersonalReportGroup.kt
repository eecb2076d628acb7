/*
 * The reports for one calendar date, as built by the grouping function.
 */
package cn.cydania.medical.ui.reports

import java.time.LocalDate

data class PersonalReportGroup(
    val date: LocalDate,
    val reports: List<PersonalReport>,
)
