/*
 * Returns the photo repository's existence result for one uri, and any exception from the lookup
 * reaches the caller.
 */
package cn.cydania.medical.ui.diagnosis

import cn.cydania.medical.data.DiagnosisPhotoExistence

private class ReviewPhotoExistenceAction(
    private val model: DiagnosisSessionViewModel,
    private val uri: String,
) {
    fun run(): DiagnosisPhotoExistence = model.photoRepository.existence(uri)
}
