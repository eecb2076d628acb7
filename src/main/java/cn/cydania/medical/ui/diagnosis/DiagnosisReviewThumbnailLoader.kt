/*
 * Suspending contract that produces a thumbnail display state from a URI string.
 */
package cn.cydania.medical.ui.diagnosis

interface DiagnosisReviewThumbnailLoader {
    suspend fun load(uri: String): DiagnosisReviewThumbnailState
}
