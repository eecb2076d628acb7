package cn.cydania.medical.ui.inquiry

/**
 * Returns null when the button is not held and recognition is not running. A blank draft gives
 * null recognizedText.
 */
fun voiceOverlayUi(pressed: Boolean, listening: Boolean, draft: String): VoiceOverlayUi? {
    if (!pressed && !listening) return null
    val recognized = draft.trim().takeIf { it.isNotEmpty() }
    return VoiceOverlayUi(
        recognizedText = recognized,
    )
}

fun beginVoiceInput(
    ttsPlayer: InquiryTtsPlayer?,
    startRecognition: () -> Unit,
) {
    // Playback stops before recognition starts. A null player skips the stop.
    ttsPlayer?.stop()
    startRecognition()
}
