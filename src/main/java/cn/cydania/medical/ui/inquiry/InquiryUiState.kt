/*
 * Immutable inquiry screen state holding the session messages, input draft, streaming flag, error,
 * speech-input state and a message awaiting speech.
 */
package cn.cydania.medical.ui.inquiry

data class InquiryUiState(
    val sessionId: String,
    val messages: List<InquiryMessage> = emptyList(),
    val draft: String = "",
    val lastAssistantReply: String? = null,
    val isStreaming: Boolean = false,
    val errorMessage: String? = null,
    val speechState: InquirySpeechState = InquirySpeechState.Idle,
    val pendingSpeech: InquiryMessage? = null
)
