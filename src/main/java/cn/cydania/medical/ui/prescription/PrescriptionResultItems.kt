package cn.cydania.medical.ui.prescription

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember

// Result cards of one history entry; only the first card offers "show all" while the entry is collapsed.
internal fun LazyListScope.prescriptionResultItems(
    entry: PrescriptionHistoryEntry,
    historyIndex: Int,
    key: (index: Int, prescription: String) -> Any,
    onShowAll: (Int) -> Unit,
) {
    // Only visibleResults are emitted, so a collapsed entry yields at most one item.
    itemsIndexed(entry.visibleResults, key = key) { resultIndex, prescription ->
        val showAll = resultIndex == 0 && !entry.expanded && entry.results.size > 1
        PrescriptionResultCard(
            prescription,
            showAll,
            remember(onShowAll, historyIndex) { { onShowAll(historyIndex) } },
        )
    }
}
