/*
 * Outcome of loading a report: either its content with content type and encoding, or an error
 * message.
 */
package cn.cydania.medical.ui.diagnosis

sealed interface DiagnosisReportLoadResult {
    data class Success(
        val content: String,
        val contentType: String,
        val encoding: String,
    ) : DiagnosisReportLoadResult

    data class Error(val message: String) : DiagnosisReportLoadResult
}
