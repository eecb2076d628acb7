/*
 * Result of checking a photo URI: it was found, it is missing, or the check itself failed with the
 * given cause.
 */
package cn.cydania.medical.data

sealed interface DiagnosisPhotoExistence {
    data object Present : DiagnosisPhotoExistence
    data object Absent : DiagnosisPhotoExistence
    data class Error(val cause: Throwable) : DiagnosisPhotoExistence
}
