/*
 * Passes a captured file to the photo repository for the attempt's step and returns its Result.
 */
package cn.cydania.medical.ui.diagnosis

import java.io.File

private class CaptureReplacePhotoAction(
    private val model: DiagnosisSessionViewModel,
    private val attempt: DiagnosisSessionViewModel.CaptureAttempt,
    private val captureFile: File?,
    private val previousUri: String?,
) {
    suspend fun run(): Result<String> {
        return model.photoRepository.replacePhoto(
            attempt.outputDirectory,
            attempt.step,
            captureFile!!,
            previousUri,
        )
    }
}
