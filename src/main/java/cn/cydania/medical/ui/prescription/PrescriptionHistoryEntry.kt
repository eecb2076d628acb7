/*
 * Holds one query's results; collapsed entries expose only the first result.
 */
package cn.cydania.medical.ui.prescription

data class PrescriptionHistoryEntry(
    val query: String,
    val results: List<String>,
    val expanded: Boolean = false,
) {
    val visibleResults: List<String>
        get() = if (expanded) results else results.take(1)
}
