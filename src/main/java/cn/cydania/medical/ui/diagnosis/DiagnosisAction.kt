/*
 * A closed set of events for the diagnosis flow: confirming or retaking a photo, closing review,
 * opening the session gallery, capture start, save and failure, clearing errors and selecting a
 * step.
 */
package cn.cydania.medical.ui.diagnosis

internal sealed interface DiagnosisAction {
    data object ConfirmPhoto : DiagnosisAction
    data object RetakePhoto : DiagnosisAction
    data object CloseReview : DiagnosisAction
    data class BeginReviewRetake(val index: Int) : DiagnosisAction
    data object OpenSessionGallery : DiagnosisAction
    data object CaptureStarted : DiagnosisAction
    data class PhotoSaved(
        val index: Int,
        val uri: String,
        val awaitConfirmation: Boolean = false
    ) : DiagnosisAction
    data class CaptureFailed(val message: String) : DiagnosisAction
    /**
     * Callers that omit the flags get retainOwnership true here and awaitConfirmation false on
     * PhotoSaved.
     */
    data class ReviewPhotoUnavailable(
        val index: Int,
        val uri: String,
        val retainOwnership: Boolean = true
    ) : DiagnosisAction
    data object ClearCaptureError : DiagnosisAction
    data class SelectStep(val index: Int) : DiagnosisAction
}
