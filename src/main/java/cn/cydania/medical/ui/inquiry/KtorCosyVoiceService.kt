/*
 * Converts text to speech through a CosyVoice HTTP endpoint and returns the generated audio's URL.
 * Input and settings are checked before any request, and each failure path throws
 * CosyVoiceException; close releases the client the service holds.
 */
package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.json.JSONObject

class KtorCosyVoiceService(
    private val client: HttpClient = defaultCosyVoiceHttpClient(),
    private val apiKey: String,
    private val voiceId: String,
    private val model: String,
    private val endpoint: String = "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/SpeechSynthesizer",
) : CosyVoiceService {
    override suspend fun synthesize(text: String): String {
        // Trimming first means whitespace-only text counts as empty and is rejected.
        val content = text.trim()
        if (content.isEmpty()) throw CosyVoiceException("语音内容为空")
        if (apiKey.isBlank()) throw CosyVoiceException("未配置 CosyVoice API Key")
        if (voiceId.isBlank()) throw CosyVoiceException("未配置 CosyVoice 音色")
        if (model.isBlank()) throw CosyVoiceException("未配置 CosyVoice 模型")
        // Runs only after the blank checks, so it always receives non-blank model and voice
        // values.
        validateCosyVoiceConfiguration(model, voiceId)

        // Only failures while sending become network errors; error statuses are handled below.
        val response = try {
            client.post(endpoint) {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(cosyVoiceRequest(content, voiceId, model))
            }
        } catch (error: Exception) {
            throw CosyVoiceException("CosyVoice 网络连接失败", error)
        }

        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw CosyVoiceException("CosyVoice 合成失败（HTTP ${response.status.value}）")
        }

        // The returned audio URL is upgraded to HTTPS before use.
        return runCatching {
            // Expects a body shaped like {"output":{"audio":{"url":...}}}, so a missing key or a
            // non-JSON body is rethrown as the no-audio error.
            JSONObject(body)
                .getJSONObject("output")
                .getJSONObject("audio")
                .getString("url")
                .replaceFirst("http://", "https://")
        }.getOrElse { throw CosyVoiceException("CosyVoice 未返回音频", it) }
    }

    /**
     * After this the client is closed, so synthesize can no longer send requests.
     */
    override fun close() {
        client.close()
    }
}
