/*
 * Turns a flat list of reports into groups keyed by the date read from each report's folder name.
 * It then splits those groups into today's group and the rest, and picks which dates start
 * expanded. Callers group first, then pass the result to the split and expansion helpers with the
 * same today value.
 */
@file:JvmName("PersonalReportKt")

package cn.cydania.medical.ui.reports

import java.time.LocalDate
import java.time.format.DateTimeParseException

const val REPORT_DIRECTORY_PREFIX = "Documents/灵枢云境/"

fun splitPersonalReportColumns(
    groups: List<PersonalReportGroup>,
    today: LocalDate,
): PersonalReportColumns = PersonalReportColumns(
    today = groups.firstOrNull { it.date == today },
    history = groups.filterNot { it.date == today },
)

/**
 * Reports whose path yields no date are dropped. Groups come out newest date first, with the
 * newest file first inside each group.
 */
fun groupPersonalReports(reports: List<PersonalReport>): List<PersonalReportGroup> = reports
    .mapNotNull { report -> reportDateOrNull(report)?.let { date -> date to report } }
    .groupBy(
        keySelector = { it.first },
        valueTransform = { it.second },
    )
    .map { (date, grouped) ->
        PersonalReportGroup(
            date = date,
            reports = grouped.sortedByDescending { it.modifiedAtEpochSeconds },
        )
    }
    .sortedByDescending { it.date }

fun defaultExpandedReportDates(groups: List<PersonalReportGroup>, today: LocalDate): Set<LocalDate> =
    if (groups.any { it.date == today }) setOf(today) else emptySet()

// Reports live under REPORT_DIRECTORY_PREFIX/<ISO date>/...; anything else yields null.
private fun reportDateOrNull(report: PersonalReport): LocalDate? {
    if (!report.relativePath.startsWith(REPORT_DIRECTORY_PREFIX)) return null
    val datePart = report.relativePath.removePrefix(REPORT_DIRECTORY_PREFIX).substringBefore('/')
    return try {
        LocalDate.parse(datePart)
    } catch (e: DateTimeParseException) {
        null
    }
}
