/*
 * Describes one recognition service component and its permission flags; the bind permission
 * defaults to granted.
 */
package cn.cydania.medical.ui.inquiry

internal data class RecognitionServiceCandidate(
    val packageName: String,
    val className: String,
    val recordAudioGranted: Boolean,
    val bindPermissionGranted: Boolean = true,
)
