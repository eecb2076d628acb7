/*
 * One report upload: endpoint path, photo list and extra string fields, which default to empty.
 */
package cn.cydania.medical.ui.diagnosis

data class DiagnosisReportRequest(
    val endpointPath: String,
    val photos: List<DiagnosisReportPhoto>,
    val fields: Map<String, String> = emptyMap(),
)
