/*
 * Maps a validation state to prompt text: a checking notice, a tap instruction naming the
 * confirmation label, or the rejection message.
 */
@file:JvmName("PreviewPromptPlaybackKt")

package cn.cydania.medical.ui.diagnosis

internal fun previewPromptText(validation: PhotoValidation, stepCount: Int = 8): String = when (validation) {
    PhotoValidation.Checking -> "正在验证图片…"
    PhotoValidation.Valid -> "图片可用，请点击${captureConfirmationLabel(stepCount)}"
    is PhotoValidation.Rejected -> validation.message
}
