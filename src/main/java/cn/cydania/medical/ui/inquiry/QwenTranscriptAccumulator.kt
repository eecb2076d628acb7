/*
 * Keeps the committed sentences, trimmed and joined with no separator, and shows each partial
 * after them without storing it.
 */
package cn.cydania.medical.ui.inquiry

class QwenTranscriptAccumulator {
    private val completed = StringBuilder()

    fun onPartial(text: String): String = completed.toString() + text.trim()

    fun onFinal(text: String): String {
        completed.append(text.trim())
        return completed.toString()
    }

    fun completedText(): String = completed.toString().trim()
}
