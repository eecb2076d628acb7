/*
 * One uploaded photo: its request field name, file name and source URI.
 */
package cn.cydania.medical.ui.diagnosis

data class DiagnosisReportPhoto(val fieldName: String, val fileName: String, val uri: String)
