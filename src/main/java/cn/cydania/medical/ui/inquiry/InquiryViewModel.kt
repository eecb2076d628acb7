/*
 * Drives a chat-style inquiry screen. The user's text, typed or recognized from speech, is added
 * to the list together with an empty assistant placeholder. Deltas from InquiryService.stream are
 * then appended to that placeholder until the flow completes or fails. All UI data lives in one
 * InquiryUiState flow, and each change replaces it with a copy. The current Job and a RetryPayload
 * are kept alongside it, so that a running request can be cancelled and a failed turn can be
 * replayed into the same placeholder; isStreaming allows only one request at a time.
 */
package cn.cydania.medical.ui.inquiry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InquiryViewModel(
    private val service: InquiryService,
    private val sessionFactory: () -> String = { UUID.randomUUID().toString() },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // Each view model starts with a fresh session id, and startNewSession replaces the whole state
    // with a new one.
    private val mutableState = MutableStateFlow(InquiryUiState(sessionId = sessionFactory()))
    val state: StateFlow<InquiryUiState> = mutableState.asStateFlow()

    // Set when a turn is sent and cleared only when its stream completes, so after a failure or a
    // cancel it still holds what retryLastFailed replays.
    private var retryPayload: RetryPayload? = null
    private var requestJob: Job? = null

    fun startNewSession() {
        requestJob?.cancel()
        requestJob = null
        retryPayload = null
        mutableState.value = InquiryUiState(sessionId = sessionFactory())
    }

    fun updateDraft(value: String) {
        mutableState.value = mutableState.value.copy(draft = value)
    }

    fun updateSpeechState(value: InquirySpeechState) {
        mutableState.value = mutableState.value.copy(speechState = value)
    }

    // Clears pendingSpeech only if it is still the given message, so a late call for an older
    // reply cannot drop a newer one.
    fun consumePendingSpeech(messageId: String) {
        val current = mutableState.value
        if (current.pendingSpeech?.id == messageId) {
            mutableState.value = current.copy(pendingSpeech = null)
        }
    }

    fun acceptRecognizedText(value: String) {
        val recognized = value.trim()
        mutableState.value = mutableState.value.copy(
            draft = recognized,
            speechState = InquirySpeechState.Idle,
        )
        // Sends automatically only when something was recognized and no reply is streaming;
        // otherwise the text just stays in the draft.
        if (recognized.isNotEmpty() && !mutableState.value.isStreaming) {
            sendDraft()
        }
    }

    fun sendDraft() {
        val current = mutableState.value
        val text = current.draft.trim()
        if (text.isEmpty() || current.isStreaming) return

        val userMessage = InquiryMessage(
            id = idFactory(),
            role = InquiryRole.USER,
            text = text,
        )
        val assistantMessage = InquiryMessage(
            id = idFactory(),
            role = InquiryRole.ASSISTANT,
            text = "",
        )
        // Only the last completed assistant reply goes with the request as context, not the whole
        // message list.
        val previousAssistant = current.lastAssistantReply
        retryPayload = RetryPayload(
            user = text,
            previousAssistant = previousAssistant,
            assistantMessageId = assistantMessage.id,
        )

        mutableState.value = current.copy(
            draft = "",
            isStreaming = true,
            errorMessage = null,
            speechState = InquirySpeechState.Idle,
            pendingSpeech = null,
            messages = current.messages + userMessage + assistantMessage,
        )
        launchRequest(
            user = text,
            previousAssistant = previousAssistant,
            assistantMessageId = assistantMessage.id,
        )
    }

    fun retryLastFailed() {
        val retry = retryPayload ?: return
        val current = mutableState.value
        // Reuses the failed placeholder by emptying its text and clearing its failed flag, so a
        // retry does not add messages.
        if (current.isStreaming) return

        mutableState.value = current.copy(
            isStreaming = true,
            errorMessage = null,
            messages = current.messages.map { message ->
                if (message.id == retry.assistantMessageId) {
                    message.copy(text = "", failed = false)
                } else {
                    message
                }
            },
        )
        launchRequest(
            user = retry.user,
            previousAssistant = retry.previousAssistant,
            assistantMessageId = retry.assistantMessageId,
        )
    }

    // Leaves any partial assistant text and retryPayload in place, so a cancelled turn can still
    // be retried.
    fun cancelSession() {
        requestJob?.cancel()
        requestJob = null
        mutableState.value = mutableState.value.copy(
            isStreaming = false,
            speechState = InquirySpeechState.Idle,
        )
    }

    private fun launchRequest(
        user: String,
        previousAssistant: String?,
        assistantMessageId: String,
    ) {
        // Cancels any earlier job so that two streams never write into the state at once.
        requestJob?.cancel()
        requestJob = viewModelScope.launch {
            try {
                service.stream(
                    InquiryRequest(
                        sessionId = mutableState.value.sessionId,
                        user = user,
                        previousAssistant = previousAssistant,
                    ),
                ).collect { delta ->
                    updateAssistantMessage(assistantMessageId) { message ->
                        message.copy(text = message.text + delta, failed = false)
                    }
                }

                // Read back after collecting, since the message was built up delta by delta. It
                // becomes pendingSpeech for playback and lastAssistantReply for the next turn's
                // context.
                val completedMessage = mutableState.value.messages.first { it.id == assistantMessageId }
                mutableState.value = mutableState.value.copy(
                    isStreaming = false,
                    errorMessage = null,
                    pendingSpeech = completedMessage,
                    lastAssistantReply = completedMessage.text,
                )
                retryPayload = null
            } catch (error: CancellationException) {
                // Rethrown so that a cancellation is not reported as a failure; whoever cancelled
                // has already set the state.
                throw error
            } catch (error: Exception) {
                updateAssistantMessage(assistantMessageId) { message ->
                    message.copy(failed = true)
                }
                mutableState.value = mutableState.value.copy(
                    isStreaming = false,
                    pendingSpeech = null,
                    errorMessage = error.message ?: "问诊服务暂时不可用，请重试",
                )
            }
        }
    }

    // Rewrites only the message with the matching id; if no id matches, the list is unchanged.
    private fun updateAssistantMessage(
        messageId: String,
        transform: (InquiryMessage) -> InquiryMessage,
    ) {
        mutableState.value = mutableState.value.copy(
            messages = mutableState.value.messages.map { message ->
                if (message.id == messageId) transform(message) else message
            },
        )
    }

    private data class RetryPayload(
        val user: String,
        val previousAssistant: String?,
        val assistantMessageId: String,
    )

    class Factory(
        private val service: InquiryService = KtorInquiryService(),
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only InquiryViewModel or one of its supertypes can be requested; anything else
            // throws IllegalArgumentException.
            require(modelClass.isAssignableFrom(InquiryViewModel::class.java))
            return InquiryViewModel(service) as T
        }
    }
}
