/*
 * Drives the prescription search screen through one StateFlow of PrescriptionUiState. Typed or
 * recognized text fills the draft. searchDraft moves the draft into a coroutine that calls the
 * service, then either appends a history entry or sets an error. One search job is tracked so that
 * a new session or clearing can cancel it. showAll marks a single history entry as expanded.
 */
package cn.cydania.medical.ui.prescription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cn.cydania.medical.ui.inquiry.InquirySpeechState

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PrescriptionViewModel(
    private val service: PrescriptionService,
) : ViewModel() {

    private val mutableState = MutableStateFlow(PrescriptionUiState())
    val state: StateFlow<PrescriptionUiState> = mutableState.asStateFlow()

    /**
     * Kept so a search still in flight can be cancelled.
     */
    private var searchJob: Job? = null

    /**
     * Cancels the pending search first, so its result cannot land in the fresh state.
     */
    fun startNewSession() {
        searchJob?.cancel()
        searchJob = null
        mutableState.value = PrescriptionUiState()
    }

    fun updateDraft(value: String) {
        mutableState.value = mutableState.value.copy(draft = value)
    }

    fun updateSpeechState(value: InquirySpeechState) {
        mutableState.value = mutableState.value.copy(speechState = value)
    }

    /**
     * Trims the text and returns speech to Idle. Blank input only clears the draft; anything else
     * is searched at once.
     */
    fun acceptRecognizedText(value: String) {
        val text = value.trim()
        mutableState.value = mutableState.value.copy(
            draft = text,
            speechState = InquirySpeechState.Idle,
        )
        if (text.isNotEmpty()) {
            searchDraft()
        }
    }

    fun searchDraft() {
        val query = mutableState.value.draft.trim()
        // A blank draft, or a search already loading, is ignored, so repeated taps send one
        // request.
        if (query.isEmpty() || mutableState.value.loading) return

        searchJob?.cancel()
        mutableState.value = mutableState.value.copy(
            draft = "",
            loading = true,
            hasSearched = true,
            errorMessage = null,
        )

        searchJob = viewModelScope.launch {
            try {
                val results = service.search(query, 5)
                // Reads the state again after the suspend call, so draft edits made meanwhile
                // survive, and appends to history.
                mutableState.value = mutableState.value.copy(
                    history = mutableState.value.history + PrescriptionHistoryEntry(
                        query = query,
                        results = results,
                    ),
                    loading = false,
                )
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled search ends quietly instead of showing an error
                // message.
                throw error
            } catch (error: Exception) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    errorMessage = error.message ?: "方剂服务暂时不可用，请稍后重试",
                )
            }
        }
    }

    /**
     * Defaults to the newest entry. An out-of-range index (for example -1 when history is empty)
     * or an entry with at most one result changes nothing.
     */
    fun showAll(entryIndex: Int = mutableState.value.history.lastIndex) {
        val currentState = mutableState.value
        if (entryIndex !in currentState.history.indices || currentState.history[entryIndex].results.size <= 1) return
        mutableState.value = currentState.copy(
            history = currentState.history.mapIndexed { index, entry ->
                if (index == entryIndex) entry.copy(expanded = true) else entry
            },
        )
    }

    override fun onCleared() {
        searchJob?.cancel()
    }

    class Factory(
        private val service: PrescriptionService = KtorPrescriptionService(),
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class other than PrescriptionViewModel or its supertypes fails with
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(PrescriptionViewModel::class.java))
            return PrescriptionViewModel(service) as T
        }
    }
}
