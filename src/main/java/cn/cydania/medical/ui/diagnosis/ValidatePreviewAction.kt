/*
 * Validates the photo for the snapshot's current step and writes the verdict into state only if it
 * still applies.
 */
package cn.cydania.medical.ui.diagnosis

import java.util.concurrent.CancellationException

internal class ValidatePreviewAction(
    private val validator: PictureValidator,
    private val uri: String,
    private val snapshot: DiagnosisSessionState,
    private val model: DiagnosisSessionViewModel,
    private val generation: Long,
) {
    suspend fun run() {
        val validation =
            try {
                validator.validate(
                    uri,
                    snapshot.steps[snapshot.currentStep],
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                PhotoValidation.Rejected("无法验证图片，请检查网络后重拍")
            }
        val latest = model._state.value
        // Drops stale results: the generation must still match, and the latest state's
        // confirmation flag, directory, step and that step's uri must all still match the
        // snapshot.
        if (generation == model.validationGeneration &&
            latest.awaitingConfirmation &&
            latest.outputDirectory == snapshot.outputDirectory &&
            latest.currentStep == snapshot.currentStep &&
            latest.photoUris[latest.currentStep] == uri
        ) {
            model.update(latest.copy(photoValidation = validation))
        }
    }
}
