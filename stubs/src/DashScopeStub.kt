// Stand-in for DashScope's inference WebSocket (ws://127.0.0.1:18081/api-ws/v1/inference), with the
// run-task / continue-task / finish-task protocol. CosyVoice text-to-speech hands each text to
// Debian's espeak-ng and sends it back as 16-bit little-endian mono PCM at the rate that run-task
// asks for. Qwen speech recognition is a plain stand-in whose text describes the audio received.
package cn.cydania.medical.stubs

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.bearer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun Application.dashScope() {
    install(WebSockets)
    // Any non-empty Bearer key is accepted; a missing one is refused before the upgrade.
    install(Authentication) { bearer { authenticate { UserIdPrincipal(it.token) } } }
    routing { authenticate { webSocket("/api-ws/v1/inference") { inferenceTask() } } }
}

private suspend fun DefaultWebSocketServerSession.inferenceTask() {
    var taskId = ""
    var task = ""
    var rate = 16_000
    val audio = java.io.ByteArrayOutputStream()
    for (frame in incoming) {
        if (frame is Frame.Binary && task == "asr") {
            val before = audio.size() / (rate * 2)
            audio.write(frame.readBytes())
            // A partial result for each further second of audio.
            if (audio.size() / (rate * 2) > before) send(asrResult(taskId, describeAudio(audio.toByteArray(), rate), false))
        }
        if (frame !is Frame.Text) continue
        val message = Json.parseToJsonElement(frame.readText()).jsonObject
        val header = message.getValue("header").jsonObject
        val payload = message["payload"]?.jsonObject
        taskId = header["task_id"]?.jsonPrimitive?.content ?: taskId
        when (header["action"]?.jsonPrimitive?.content) {
            "run-task" -> {
                task = payload?.get("task")?.jsonPrimitive?.content.orEmpty()
                if (task != "tts" && task != "asr") return send(event(taskId, "task-failed", "不支持的任务：$task"))
                val parameters = payload?.get("parameters")?.jsonObject
                rate = parameters?.get("sample_rate")?.jsonPrimitive?.intOrNull ?: if (task == "tts") 22_050 else 16_000
                send(event(taskId, "task-started"))
            }
            "continue-task" -> if (task == "tts") {
                val text = payload?.get("input")?.jsonObject?.get("text")?.jsonPrimitive?.content.orEmpty()
                val pcm = runCatching { speak(text, rate) }
                    .getOrElse { return send(event(taskId, "task-failed", "espeak-ng 合成失败：${it.message}")) }
                for (i in pcm.indices step 8192) send(Frame.Binary(true, pcm.copyOfRange(i, minOf(i + 8192, pcm.size))))
            }
            "finish-task" -> {
                if (task == "asr") send(asrResult(taskId, describeAudio(audio.toByteArray(), rate), true))
                send(event(taskId, "task-finished"))
                return
            }
            else -> return send(event(taskId, "task-failed", "未知的指令"))
        }
    }
}

private fun event(taskId: String, name: String, error: String? = null, output: JsonObject? = null) =
    Frame.Text(buildJsonObject {
        putJsonObject("header") {
            put("task_id", taskId)
            put("event", name)
            error?.let { put("error_code", "StubError"); put("error_message", it) }
        }
        putJsonObject("payload") { output?.let { put("output", it) } }
    }.toString())

private fun asrResult(taskId: String, text: String, end: Boolean) = event(taskId, "result-generated",
    output = buildJsonObject { putJsonObject("sentence") { put("text", text); put("sentence_end", end) } })

// 16-bit little-endian mono PCM in, its length and loudness out.
private fun describeAudio(pcm: ByteArray, rate: Int): String {
    val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    var sum = 0.0
    for (i in 0 until samples.remaining()) sum += samples[i].toDouble() * samples[i]
    val rms = if (samples.remaining() == 0) 0.0 else sqrt(sum / samples.remaining()) / Short.MAX_VALUE
    return "收到语音 %.1f 秒（%d 字节），音量 %d%%".format(pcm.size / (rate * 2.0), pcm.size, (rms * 100).roundToInt())
}

// espeak-ng's Mandarin voice reads the text from stdin; its WAV is resampled linearly to rate.
private suspend fun speak(text: String, rate: Int): ByteArray = withContext(Dispatchers.IO) {
    if (text.isBlank()) return@withContext ByteArray(0)
    val process = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout").start()
    process.outputStream.use { it.write(text.toByteArray()) }
    val wav = ByteBuffer.wrap(process.inputStream.use { it.readBytes() }).order(ByteOrder.LITTLE_ENDIAN)
    check(process.waitFor() == 0) { "exit ${process.exitValue()}" }
    var position = 12
    var sourceRate = 22_050
    while (wav.getInt(position) != 0x61746164) { // "data"
        if (wav.getInt(position) == 0x20746d66) sourceRate = wav.getInt(position + 12) // "fmt "
        position += 8 + wav.getInt(position + 4)
    }
    val source = wav.position(position + 8).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val last = source.remaining() - 1
    val count = (source.remaining().toLong() * rate / sourceRate).toInt()
    val out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until count) {
        val at = i.toDouble() * sourceRate / rate
        val j = at.toInt().coerceAtMost(last)
        val a = source[j]
        val b = source[(j + 1).coerceAtMost(last)]
        out.putShort((a + (b - a) * (at - j)).roundToInt().toShort())
    }
    out.array()
}
