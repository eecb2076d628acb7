/*
 * Speaks inquiry text in Simplified Chinese through Android TextToSpeech, optionally on a given
 * engine package. The engine initialises asynchronously, so text that arrives before it is ready
 * is buffered in pendingText together with a queue mode. That text is spoken once the init
 * listener accepts the engine and the language. speak replaces whatever is playing, while
 * beginStreaming clears output and appendStreaming queues chunks behind it. Init, language and
 * speak failures are all reported to onError on the main thread.
 */
package cn.cydania.medical.ui.inquiry

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale

internal class AndroidInquiryTtsPlayer(
    context: Context,
    enginePackage: String?,
    private val onError: (String) -> Unit,
) : InquiryTtsPlayer {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: TextToSpeech? = null
    private var ready: Boolean = false
    private var closed: Boolean = false
    private var pendingText: String? = null
    private var pendingQueueMode: Int = TextToSpeech.QUEUE_FLUSH

    init {
        val appContext = context.applicationContext
        val listener = TextToSpeech.OnInitListener { status ->
            if (closed) return@OnInitListener
            val activePlayer = player
            if (status != TextToSpeech.SUCCESS || activePlayer == null) {
                pendingText = null
                reportError()
                return@OnInitListener
            }
            val language = activePlayer.setLanguage(Locale.SIMPLIFIED_CHINESE)
            if (language == TextToSpeech.LANG_MISSING_DATA ||
                language == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                pendingText = null
                reportError()
                return@OnInitListener
            }
            ready = true
            // Buffered text is spoken with the queue mode recorded by the last speak or
            // appendStreaming call made before readiness.
            pendingText?.let { text ->
                pendingText = null
                speakNow(text, pendingQueueMode)
            }
        }
        player = if (enginePackage == null) {
            TextToSpeech(appContext, listener)
        } else {
            TextToSpeech(appContext, listener, enginePackage)
        }
    }

    override fun speak(text: String) {
        val spokenText = text.trim()
        if (spokenText.isEmpty()) return
        if (!ready) {
            pendingText = spokenText
            pendingQueueMode = TextToSpeech.QUEUE_FLUSH
            return
        }
        speakNow(spokenText)
    }

    /**
     * Starting a stream drops buffered text and silences current speech, so the chunks that follow
     * start fresh.
     */
    override fun beginStreaming() {
        stop()
    }

    override fun appendStreaming(text: String) {
        val spokenText = text.trim()
        if (spokenText.isEmpty()) return
        if (!ready) {
            // Chunks buffered before readiness are joined with a space, so pending "hello" plus
            // "world" becomes one utterance, "hello world".
            pendingText = listOfNotNull(pendingText, spokenText).joinToString(separator = " ")
            pendingQueueMode = TextToSpeech.QUEUE_ADD
            return
        }
        speakNow(spokenText, TextToSpeech.QUEUE_ADD)
    }

    override fun stop() {
        pendingText = null
        player?.stop()
    }

    /**
     * closed is set before the engine is shut down, so a late init callback does nothing; the
     * player cannot be used again afterwards.
     */
    override fun shutdown() {
        stop()
        closed = true
        ready = false
        player?.shutdown()
        player = null
    }

    private fun speakNow(text: String, queueMode: Int = TextToSpeech.QUEUE_FLUSH) {
        val result = player?.speak(
            text,
            queueMode,
            null,
            "inquiry_${System.nanoTime()}",
        )
        // A null result means the player was already released, which is reported the same way as a
        // failed speak.
        if (result == null || result != TextToSpeech.SUCCESS) reportError()
    }

    private fun reportError() {
        // Posting to the main looper delivers onError on the main thread, whichever thread
        // reported the failure.
        mainHandler.post { onError("语音播放不可用") }
    }
}
