/*
 * Holds the file name and relative folder chosen for a saved report image.
 */
package cn.cydania.medical.ui.diagnosis

internal data class DiagnosisReportImageTarget(
    val displayName: String,
    val relativePath: String,
)
