/*
 * Turns successive snapshots of a growing message into speech commands. A new message id that is
 * still streaming gets Begin. Each newly completed sentence becomes an Append, and the end of
 * streaming flushes the leftover tail before Finish. The last seen text and the undelivered text
 * are kept between calls, so each character is spoken once.
 */
package cn.cydania.medical.ui.inquiry

class StreamingSpeechCoordinator {
    private var activeMessageId: String? = null
    private var observedText: String = ""
    private var pendingText: String = ""

    fun update(snapshot: SpeechStreamSnapshot): List<SpeechStreamCommand> {
        // A failure cancels speech whatever the message id, and clears all state.
        if (snapshot.failed) {
            reset()
            return listOf(SpeechStreamCommand.Cancel)
        }

        val commands = mutableListOf<SpeechStreamCommand>()
        if (activeMessageId != snapshot.messageId) {
            // A finished snapshot of a message that is not active is ignored, so a completed
            // message is not spoken again.
            if (!snapshot.isStreaming) return emptyList()
            activeMessageId = snapshot.messageId
            observedText = ""
            pendingText = ""
            commands += SpeechStreamCommand.Begin
        }

        // If the text was rewritten rather than extended, the whole text is treated as new; for
        // example, "ab" followed by "xb" gives the delta "xb".
        val delta =
            if (snapshot.text.startsWith(observedText)) {
                snapshot.text.removePrefix(observedText)
            } else {
                snapshot.text
            }
        observedText = snapshot.text
        pendingText += delta

        // Emit every complete sentence; the unfinished tail stays pending.
        var boundaryIndex = pendingText.indexOfFirst(::isSentenceBoundary)
        // A period is not a boundary; for example, pending "ok? yes" appends "ok?" and leaves "
        // yes" pending.
        while (boundaryIndex >= 0) {
            val sentence = pendingText.substring(0, boundaryIndex + 1).trim()
            pendingText = pendingText.substring(boundaryIndex + 1)
            if (sentence.isNotEmpty()) {
                commands += SpeechStreamCommand.Append(sentence)
            }
            boundaryIndex = pendingText.indexOfFirst(::isSentenceBoundary)
        }

        // On the last snapshot, the unfinished tail is spoken as well, and the coordinator resets
        // for the next message id.
        if (!snapshot.isStreaming) {
            pendingText.trim().takeIf { it.isNotEmpty() }?.let {
                commands += SpeechStreamCommand.Append(it)
            }
            commands += SpeechStreamCommand.Finish
            reset()
        }

        return commands
    }

    private fun reset() {
        activeMessageId = null
        observedText = ""
        pendingText = ""
    }
}

// Chinese and Western sentence ends, clause-ending semicolons and line breaks close a sentence.
private fun isSentenceBoundary(char: Char): Boolean = char in "。！？；!?;\n"
