/*
 * Holds the prescription screen's state: the typed draft, past searches, loading and error flags,
 * and the speech input state.
 */
package cn.cydania.medical.ui.prescription

import cn.cydania.medical.ui.inquiry.InquirySpeechState

internal data class PrescriptionUiState(
    val draft: String = "",
    val history: List<PrescriptionHistoryEntry> = emptyList(),
    val loading: Boolean = false,
    val hasSearched: Boolean = false,
    val errorMessage: String? = null,
    val speechState: InquirySpeechState = InquirySpeechState.Idle,
) {
    /**
     * These three read only the newest history entry; with no history they give an empty list and
     * false.
     */
    val results: List<String> get() = history.lastOrNull()?.results.orEmpty()
    val expanded: Boolean get() = history.lastOrNull()?.expanded == true
    val visibleResults: List<String> get() = history.lastOrNull()?.visibleResults.orEmpty()
}
