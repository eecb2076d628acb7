/*
 * Receives partial and final text, error messages, and changes in listening state.
 */
package cn.cydania.medical.ui.inquiry

interface SpeechRecognitionListener {
    fun onPartialText(text: String)
    fun onFinalText(text: String)
    fun onError(message: String)
    fun onListeningChanged(listening: Boolean)
}
