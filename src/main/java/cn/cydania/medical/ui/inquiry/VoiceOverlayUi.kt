/*
 * Holds the voice overlay's recognition text, which may be null.
 */
package cn.cydania.medical.ui.inquiry

data class VoiceOverlayUi(
    val recognitionText: String?,
)
