/*
 * Back navigation is locked while restoring, capturing or a capture trigger is pending; the
 * confirm label is "完成拍摄" only when stepCount is 1.
 */
package cn.cydania.medical.ui.diagnosis

internal fun captureBackNavigationLocked(state: DiagnosisSessionState, captureTriggerPending: Boolean): Boolean =
    state.isRestoring || state.isCapturing || captureTriggerPending

internal fun captureConfirmationLabel(stepCount: Int): String =
    if (stepCount == 1) "完成拍摄" else "下一张"
