/*
 * Speech output commands: start a message, add one sentence, end the message, or abort it.
 */
package cn.cydania.medical.ui.inquiry

sealed interface SpeechStreamCommand {
    data object Begin : SpeechStreamCommand
    data class Append(val text: String) : SpeechStreamCommand
    data object Finish : SpeechStreamCommand
    data object Cancel : SpeechStreamCommand
}
