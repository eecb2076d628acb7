/*
 * A suspending contract that turns a built request into a load result.
 */
package cn.cydania.medical.ui.diagnosis

interface DiagnosisReportLoader {
    suspend fun load(request: DiagnosisReportRequest): DiagnosisReportLoadResult
}
