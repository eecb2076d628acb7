/*
 * Holds one photo-capture session as an immutable value and advances it with a pure reducer, where
 * each DiagnosisAction yields a new copy of the state. Photos live per step in photoUris, with
 * unavailablePhotoUris at the same indexes; newSession leaves both sized to steps. Control moves
 * between the CAPTURE and REVIEW destinations: a save fills the current slot and jumps to the
 * first empty one. Review retakes and unreadable review photos send the user back to capture with
 * returnToReviewAfterCapture set. A pending confirmation blocks most actions until ConfirmPhoto or
 * RetakePhoto resolves it.
 */
package cn.cydania.medical.ui.diagnosis

internal data class DiagnosisSessionState(
    val outputDirectory: String,
    val steps: List<DiagnosisStep> = DiagnosisStep.entries,
    val currentStep: Int = 0,
    val photoUris: List<String?> = List(steps.size) { null },
    val unavailablePhotoUris: List<String?> = List(steps.size) { null },
    val maxReachableIndex: Int = 0,
    val destination: DiagnosisDestination = DiagnosisDestination.CAPTURE,
    val returnToReviewAfterCapture: Boolean = false,
    val isPartialReview: Boolean = false,
    val isRestoring: Boolean = false,
    val isCapturing: Boolean = false,
    val captureError: String? = null,
    val awaitingConfirmation: Boolean = false,
    val photoValidation: PhotoValidation = PhotoValidation.Checking,
) {
    // True when the current step already holds a photo; getOrNull gives false rather than throwing
    // for an out-of-range currentStep such as -1.
    val isPhotoPreview: Boolean get() = photoUris.getOrNull(currentStep) != null
    fun isComplete() = photoUris.all { it != null }

    companion object {
        fun newSession(
            outputDirectory: String,
            steps: List<DiagnosisStep> = DiagnosisStep.entries,
        ): DiagnosisSessionState {
            // The empty and duplicate checks exist only here, not in the constructor, and they
            // keep lastIndex and the per-step slots meaningful.
            require(steps.isNotEmpty()) { "A diagnosis session requires at least one step" }
            require(steps.distinct().size == steps.size) { "Diagnosis steps must be unique" }
            return DiagnosisSessionState(outputDirectory = outputDirectory, steps = steps)
        }
    }
}

internal fun DiagnosisSessionState.reduceDiagnosis(
    action: DiagnosisAction,
): DiagnosisSessionState {
    val state = this
    // While a photo awaits confirmation, only confirm, retake and clearing the error are handled.
    if (state.awaitingConfirmation && action !is DiagnosisAction.ConfirmPhoto &&
        action !is DiagnosisAction.RetakePhoto && action !is DiagnosisAction.ClearCaptureError
    ) return state
    return when (action) {
        DiagnosisAction.CaptureStarted -> state.copy(isCapturing = true, captureError = null)
        is DiagnosisAction.CaptureFailed ->
            state.copy(isCapturing = false, captureError = action.message)
        DiagnosisAction.ClearCaptureError ->
            state.copy(captureError = null)
        is DiagnosisAction.PhotoSaved ->
            savePhoto(state, action)
        is DiagnosisAction.SelectStep ->
            selectStep(state, action.index)
        is DiagnosisAction.BeginReviewRetake ->
            beginReviewRetake(state, action.index)
        is DiagnosisAction.ReviewPhotoUnavailable ->
            invalidateUnavailableReviewPhoto(state, action)
        DiagnosisAction.OpenSessionGallery ->
            openSessionGallery(state)
        DiagnosisAction.CloseReview ->
            closeReview(state)
        DiagnosisAction.ConfirmPhoto -> {
            // ConfirmPhoto proceeds only when the current slot holds a photo and, if a
            // confirmation is pending, only once validation reports Valid.
            if (!state.isPhotoPreview ||
                (state.awaitingConfirmation && state.photoValidation != PhotoValidation.Valid)
            ) {
                state
            } else {
                // Re-runs savePhoto for the same slot and URI after clearing awaitingConfirmation.
                val uri = state.photoUris[state.currentStep] ?: return state
                savePhoto(
                    state.copy(awaitingConfirmation = false),
                    DiagnosisAction.PhotoSaved(state.currentStep, uri),
                )
            }
        }
        DiagnosisAction.RetakePhoto -> {
            // A retake empties the current slot, moves the discarded URI to the same index in
            // unavailablePhotoUris and resets validation to Checking.
            if (!state.isPhotoPreview) state
            else state.copy(
                photoUris = state.photoUris.toMutableList()
                    .apply { set(state.currentStep, null) },
                unavailablePhotoUris = state.unavailablePhotoUris.toMutableList()
                    .apply { set(state.currentStep, state.photoUris[state.currentStep]) },
                awaitingConfirmation = false,
                photoValidation = PhotoValidation.Checking,
            )
        }
    }
}

private fun invalidateUnavailableReviewPhoto(
    state: DiagnosisSessionState,
    action: DiagnosisAction.ReviewPhotoUnavailable,
): DiagnosisSessionState {
    // Reports are acted on only in REVIEW and only while the slot still holds the reported URI, so
    // a stale report for a photo that was already replaced changes nothing.
    if (state.destination != DiagnosisDestination.REVIEW ||
        action.index !in state.photoUris.indices ||
        state.photoUris[action.index] != action.uri
    ) return state
    val nextPhotos = state.photoUris.toMutableList().apply { set(action.index, null) }
    val unavailablePhotos = state.unavailablePhotoUris.toMutableList().apply {
        set(action.index, action.uri.takeIf { action.retainOwnership })
    }
    // The slot at action.index was just cleared, so this is never -1. For example, [a,b,c,d] with
    // index 2 unreadable becomes [a,b,null,d], and currentStep becomes 2.
    val firstMissing = nextPhotos.indexOfFirst { it == null }
    return state.copy(
        currentStep = firstMissing,
        photoUris = nextPhotos,
        unavailablePhotoUris = unavailablePhotos,
        maxReachableIndex = firstMissing,
        destination = DiagnosisDestination.CAPTURE,
        returnToReviewAfterCapture = true,
        isPartialReview = false,
        isCapturing = false,
        captureError = "第${action.index + 1}步照片无法读取，请重拍",
    )
}

private fun savePhoto(
    state: DiagnosisSessionState,
    action: DiagnosisAction.PhotoSaved,
): DiagnosisSessionState {
    // Saves count only while capturing and only for the current step; out-of-range or stale
    // indexes return the state unchanged.
    if (state.destination != DiagnosisDestination.CAPTURE ||
        action.index !in state.photoUris.indices ||
        action.index != state.currentStep
    ) return state
    val nextPhotos = state.photoUris.toMutableList().apply { set(action.index, action.uri) }
    val firstMissing = nextPhotos.indexOfFirst { it == null }
    // For example, with three steps at [a,null,null], saving index 1 gives firstMissing 2. Step
    // and reach become 2, and the destination stays CAPTURE unless a return to review was
    // requested.
    val completed = firstMissing == -1
    val reviewAfterSave = completed || state.returnToReviewAfterCapture
    val unavailablePhotos = state.unavailablePhotoUris.toMutableList().apply {
        set(action.index, null)
    }
    // The photo is stored, but step, reach and destination stay put until ConfirmPhoto repeats
    // this save.
    if (action.awaitConfirmation) {
        return state.copy(
            photoUris = nextPhotos,
            unavailablePhotoUris = unavailablePhotos,
            isCapturing = false,
            captureError = null,
            awaitingConfirmation = true,
            photoValidation = PhotoValidation.Checking,
        )
    }
    return state.copy(
        currentStep = if (completed) state.steps.lastIndex else firstMissing,
        photoUris = nextPhotos,
        unavailablePhotoUris = unavailablePhotos,
        maxReachableIndex = if (completed) state.steps.lastIndex else firstMissing,
        destination = if (reviewAfterSave) DiagnosisDestination.REVIEW else DiagnosisDestination.CAPTURE,
        returnToReviewAfterCapture = false,
        isPartialReview = reviewAfterSave && !completed,
        isCapturing = false,
        captureError = null,
    )
}

private fun selectStep(
    state: DiagnosisSessionState,
    index: Int,
): DiagnosisSessionState {
    // Steps past maxReachableIndex are locked, so the user cannot skip ahead of the first empty
    // slot.
    if (index < 0 || index > state.maxReachableIndex) return state
    return state.copy(currentStep = index)
}

private fun beginReviewRetake(
    state: DiagnosisSessionState,
    index: Int,
): DiagnosisSessionState {
    // Only a filled slot can be retaken; the flag sends the next completed save back to REVIEW.
    if (index !in state.photoUris.indices || state.photoUris[index] == null) return state
    return state.copy(
        currentStep = index,
        destination = DiagnosisDestination.CAPTURE,
        returnToReviewAfterCapture = true,
        isPartialReview = false,
    )
}

private fun openSessionGallery(state: DiagnosisSessionState): DiagnosisSessionState {
    // The gallery opens only when at least one photo exists, and it is marked partial while any
    // slot is still empty.
    if (state.photoUris.all { it == null }) return state
    return state.copy(
        destination = DiagnosisDestination.REVIEW,
        returnToReviewAfterCapture = false,
        isPartialReview = !state.isComplete(),
    )
}

private fun closeReview(state: DiagnosisSessionState): DiagnosisSessionState {
    return state.copy(
        currentStep = if (state.isComplete()) state.steps.lastIndex else state.currentStep,
        destination = DiagnosisDestination.CAPTURE,
        returnToReviewAfterCapture = false,
        isPartialReview = false,
    )
}
