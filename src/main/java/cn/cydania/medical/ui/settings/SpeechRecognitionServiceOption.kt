/*
 * Describes one selectable speech recognition service by its component, display label and
 * record-audio permission state.
 */
package cn.cydania.medical.ui.settings

data class SpeechRecognitionServiceOption(
    val component: String,
    val label: String,
    val recordAudioGranted: Boolean,
)
