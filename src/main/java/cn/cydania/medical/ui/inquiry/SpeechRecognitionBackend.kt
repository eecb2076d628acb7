/*
 * Names the two speech recognition backends: the Android recognizer and Qwen.
 */
package cn.cydania.medical.ui.inquiry

enum class SpeechRecognitionBackend {
    ANDROID,
    QWEN,
}
