/*
 * Helpers for synthesis requests. One check rejects any cosyvoice-v3.5- model paired with the
 * longanyang voice by throwing CosyVoiceException. One builder writes the JSON body, which nests
 * the text and voice id with an mp3 format at 24000 Hz under input. One factory makes an
 * Android-engine Ktor client with a 15-second connect timeout and 120-second request and socket
 * timeouts.
 */
@file:JvmName("CosyVoiceServiceKt")

package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import org.json.JSONObject

private const val COSYVOICE_ENDPOINT =
    "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/SpeechSynthesizer"

internal fun validateCosyVoiceConfiguration(model: String, voice: String) {
    if (model.startsWith("cosyvoice-v3.5-") && voice == "longanyang") {
        throw CosyVoiceException("CosyVoice 模型 $model 与系统音色 longanyang 不兼容")
    }
}

internal fun cosyVoiceRequest(text: String, voiceId: String, model: String): String =
    JSONObject()
        .put("model", model)
        .put("input", JSONObject()
            .put("text", text)
            .put("voice", voiceId)
            .put("format", "mp3")
            .put("sample_rate", 24_000))
        .toString()

internal fun defaultCosyVoiceHttpClient(): HttpClient = HttpClient(Android) {
    install(HttpTimeout) {
        requestTimeoutMillis = 120_000
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 120_000
    }
}
