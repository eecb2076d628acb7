/*
 * Imports a source uri into the attempt's output directory and step through the photo repository,
 * passing the previous uri and returning its Result unchanged.
 */
package cn.cydania.medical.ui.diagnosis

private class ImportPhotoAction(
    private val model: DiagnosisSessionViewModel,
    private val attempt: DiagnosisSessionViewModel.CaptureAttempt,
    private val sourceUri: String,
    private val previousUri: String?,
) {
    suspend fun run(): Result<String> =
        model.photoRepository.importPhoto(
            attempt.outputDirectory,
            attempt.step,
            sourceUri,
            previousUri,
        )
}
