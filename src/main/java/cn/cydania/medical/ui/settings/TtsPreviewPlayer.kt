/*
 * Plays a fixed Chinese sample sentence through a fresh Android TextToSpeech engine and reports
 * progress as status strings. Each play call bumps a generation counter, shuts down the previous
 * engine and builds a new one. Its init and utterance callbacks are posted to the main thread and
 * do nothing once the counter has moved on. close also bumps the counter and releases the engine.
 */
package cn.cydania.medical.ui.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * 设置页本地语音试听：独立的 Android [TextToSpeech] 实例，用当前选中的 engine 朗读示例句。
 *
 * 每次 [play] 都 shutdown 上一个实例，保证同一时刻只有一个引擎占用/播放；
 * [generation] 用于丢弃过期实例的回调。
 */
internal class TtsPreviewPlayer(
    private val context: Context,
    private val onStatus: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var player: TextToSpeech? = null
    private var generation = 0

    fun play(engineName: String?) {
        // The number is captured before the old engine is shut down, so callbacks still queued
        // from it see a stale value and return. For example, the first play gets 1 and the second
        // gets 2, so a late init from engine 1 compares 1 != 2 and does nothing.
        val gen = ++generation
        player?.shutdown()
        player = null
        onStatus("正在准备试听…")
        val onInit = TextToSpeech.OnInitListener { status ->
            handler.post {
                if (gen != generation) return@post
                if (status != TextToSpeech.SUCCESS) {
                    onStatus("语音引擎初始化失败")
                    return@post
                }
                // The engine is read from the field at run time; if it has been cleared, nothing
                // is spoken.
                val tts = player ?: return@post
                // Results below LANG_AVAILABLE mean the language data is missing or not supported.
                if (tts.setLanguage(Locale.SIMPLIFIED_CHINESE) < TextToSpeech.LANG_AVAILABLE) {
                    onStatus("该语音引擎不支持中文试听，请选择其他引擎")
                    return@post
                }
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        handler.post {
                            if (gen == generation) onStatus("正在试听：$PREVIEW_TEXT")
                        }
                    }

                    override fun onDone(utteranceId: String?) {
                        // 朗读结束：状态文案保留为“正在试听 X”，无需再改；关闭页面时由 close() 停引擎。
                    }

                    override fun onError(utteranceId: String?) {
                        handler.post {
                            if (gen == generation) onStatus("播放试听失败，请选择其他引擎")
                        }
                    }
                })
                // QUEUE_FLUSH drops anything already queued on this engine, and the utterance id
                // carries the generation number.
                if (tts.speak(PREVIEW_TEXT, TextToSpeech.QUEUE_FLUSH, null, "settings_tts_preview_$gen") !=
                    TextToSpeech.SUCCESS
                ) {
                    onStatus("播放试听失败，请选择其他引擎")
                }
            }
        }
        // With a null name, the constructor without a package is used, which selects the system
        // default engine.
        player = if (engineName == null) {
            TextToSpeech(context, onInit)
        } else {
            TextToSpeech(context, onInit, engineName)
        }
    }

    fun close() {
        // Bumping the counter makes any pending init or progress callback skip its status update
        // after the page closes.
        generation++
        player?.stop()
        player?.shutdown()
        player = null
    }

    private companion object {
        const val PREVIEW_TEXT = "您好，这是一段语音引擎试听。"
    }
}
