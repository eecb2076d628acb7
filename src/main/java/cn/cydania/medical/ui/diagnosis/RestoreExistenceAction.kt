/*
 * Looks up repository existence for every snapshot photo uri and every unavailable uri, keeping
 * each list's order and size.
 */
package cn.cydania.medical.ui.diagnosis

import cn.cydania.medical.data.DiagnosisPhotoExistence

private class RestoreExistenceAction(
    private val snapshot: DiagnosisSessionViewModel.RestorationSnapshot,
    private val model: DiagnosisSessionViewModel,
) {
    fun run(): Pair<List<DiagnosisPhotoExistence?>, List<DiagnosisPhotoExistence?>> {
        val existence =
            snapshot.photoUris.map { uri ->
                uri?.let { model.photoRepository.existence(it) }
            }
        val unavailable =
            snapshot.unavailablePhotoUris.map { uri ->
                uri?.let { model.photoRepository.existence(it) }
            }
        // The first list is for the photo uris and the second for the unavailable ones.
        return existence to unavailable
    }
}
