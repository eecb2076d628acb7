/*
 * Sealed thumbnail outcomes, so a `when` over Loading, Success and Error can be exhaustive.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.ui.graphics.ImageBitmap

sealed interface DiagnosisReviewThumbnailState {
    data object Loading : DiagnosisReviewThumbnailState
    data class Success(val bitmap: ImageBitmap) : DiagnosisReviewThumbnailState
    /**
     * The reason is nullable, so display code must cope with null.
     */
    data class Error(val reason: String?) : DiagnosisReviewThumbnailState
}
