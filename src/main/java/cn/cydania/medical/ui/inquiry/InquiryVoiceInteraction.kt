/*
 * Helpers for the voice controls: they build the overlay model, stop speech playback before
 * recognition starts and mark the press state.
 */
package cn.cydania.medical.ui.inquiry

import androidx.compose.runtime.MutableState

fun voiceOverlayUi(pressed: Boolean, listening: Boolean, draft: String): VoiceOverlayUi? {
    // Shows no overlay unless the button is held or recognition is listening, and a blank draft
    // shows no recognition text.
    if (!pressed && !listening) return null
    val recognized = draft.trim().takeIf { it.isNotEmpty() }
    return VoiceOverlayUi(
        recognitionText = recognized,
    )
}

fun beginVoiceInput(
    ttsPlayer: InquiryTtsPlayer?,
    startRecognition: () -> Unit,
) {
    ttsPlayer?.stop()
    startRecognition()
}

// Space and the voice button share these, so both mark the press the same way.
internal fun startVoice(onVoicePressStart: () -> Unit, pressed: MutableState<Boolean>) {
    pressed.value = true
    onVoicePressStart()
}

internal fun stopVoice(onVoicePressEnd: () -> Unit, pressed: MutableState<Boolean>) {
    pressed.value = false
    onVoicePressEnd()
}
