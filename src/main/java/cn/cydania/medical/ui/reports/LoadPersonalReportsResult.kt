/*
 * Loads the repository's reports, turning any thrown exception into a failed Result.
 */
package cn.cydania.medical.ui.reports

internal suspend fun loadPersonalReportsResult(repository: PersonalReportRepository): Result<List<PersonalReport>> =
    repository.runCatching {
        loadReports()
    }
