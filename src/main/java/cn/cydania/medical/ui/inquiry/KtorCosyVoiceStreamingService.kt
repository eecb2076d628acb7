/*
 * Streams text into a CosyVoice speech-synthesis task over a WebSocket and hands back audio bytes
 * as they arrive. stream checks the configuration, opens the socket with a bearer key, sends a
 * run-task message and waits for the server to report task-started. After that, a launched
 * coroutine forwards caller input as continue or finish messages while the current coroutine reads
 * frames, passing binary audio to onAudio and stopping on task-finished. Leaving the read loop
 * cancels the writer, and close shuts down the HTTP client.
 */
package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Each call to stream takes a fresh task id from taskIdFactory, which defaults to a random UUID.
 */
internal class KtorCosyVoiceStreamingService(
    private val client: HttpClient = defaultCosyVoiceWebSocketClient(),
    private val apiKey: String,
    private val voice: String,
    private val model: String,
    private val endpoint: String = COSYVOICE_WEBSOCKET_ENDPOINT,
    private val taskIdFactory: () -> String = { UUID.randomUUID().toString() }
) : CosyVoiceStreamingService {
    override suspend fun stream(
        input: ReceiveChannel<CosyVoiceStreamInput>,
        onAudio: suspend (ByteArray) -> Unit
    ) {
        if (apiKey.isBlank()) throw CosyVoiceException("未配置 CosyVoice API Key")
        if (voice.isBlank()) throw CosyVoiceException("未配置 CosyVoice 音色")
        if (model.isBlank()) throw CosyVoiceException("未配置 CosyVoice 模型")
        validateCosyVoiceConfiguration(model = model, voice = voice)

        // The same id ties the run, continue and finish messages to a single server task.
        val taskId = taskIdFactory()
        try {
            client.webSocket(
                urlString = endpoint,
                request = {
                    header(HttpHeaders.Authorization, "Bearer $apiKey")
                }
            ) {
                send(Frame.Text(cosyVoiceRunTask(taskId = taskId, model = model, voice = voice)))
                // No text is sent until the server accepts the task; a task-failed event or an
                // early socket close throws here.
                waitForTaskStarted(this)
                coroutineScope {
                    val writer = launch {
                        // Finish and Cancel both send a finish-task message, differing only in the
                        // cancel flag, and end the loop, so items queued after either are never
                        // read.
                        for (item in input) {
                            when (item) {
                                is CosyVoiceStreamInput.Text -> {
                                    send(Frame.Text(cosyVoiceContinueTask(taskId = taskId, text = item.value)))
                                }
                                CosyVoiceStreamInput.Finish -> {
                                    send(Frame.Text(cosyVoiceFinishTask(taskId = taskId, cancel = false)))
                                    break
                                }
                                CosyVoiceStreamInput.Cancel -> {
                                    send(Frame.Text(cosyVoiceFinishTask(taskId = taskId, cancel = true)))
                                    break
                                }
                            }
                        }
                    }
                    // When reading stops because of task-finished, a closed socket or an error,
                    // the finally cancels the writer so coroutineScope can return instead of
                    // waiting for more input.
                    try {
                        for (frame in incoming) {
                            when (frame) {
                                is Frame.Binary -> onAudio(frame.readBytes())
                                is Frame.Text -> {
                                    // Returns true only for task-finished; task-failed throws and
                                    // reaches the catch blocks below.
                                    if (handleServerEvent(frame.readText())) break
                                }
                                else -> Unit
                            }
                        }
                    } finally {
                        writer.cancel()
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation passes through, so a stopped stream isn't reported as a connection
            // failure.
            throw error
        } catch (error: CosyVoiceException) {
            // Errors that already carry a specific message are rethrown as they are; any other
            // exception is wrapped as a connection failure, keeping the cause.
            throw error
        } catch (error: Exception) {
            throw CosyVoiceException("CosyVoice 流式连接失败", error)
        }
    }

    private suspend fun waitForTaskStarted(session: DefaultClientWebSocketSession) {
        for (frame in session.incoming) {
            // Binary frames that arrive before task-started are skipped, so any audio in them is
            // dropped.
            if (frame !is Frame.Text) continue
            val event = serverEvent(frame.readText())
            // Any other event name is ignored and the loop keeps waiting.
            when (event.name) {
                "task-started" -> return
                "task-failed" -> throw CosyVoiceException(event.message ?: "CosyVoice 任务启动失败")
            }
        }
        // Reached only when the socket closes before either task-started or task-failed arrives.
        throw CosyVoiceException("CosyVoice 连接提前关闭")
    }

    private fun handleServerEvent(text: String): Boolean {
        val event = serverEvent(text)
        when (event.name) {
            "task-failed" -> throw CosyVoiceException(event.message ?: "CosyVoice 流式合成失败")
            "task-finished" -> return true
            else -> return false
        }
    }

    override fun close() {
        client.close()
    }
}
