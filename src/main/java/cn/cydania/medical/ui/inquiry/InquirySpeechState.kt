/*
 * Speech input is either idle, listening, or failed with a displayable message.
 */
package cn.cydania.medical.ui.inquiry

sealed interface InquirySpeechState {
    data object Idle : InquirySpeechState
    data object Listening : InquirySpeechState
    data class Error(val message: String) : InquirySpeechState
}
