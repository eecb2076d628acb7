/*
 * Builds and parses the JSON text messages of a duplex task protocol. Both outgoing builders share
 * the header from qwenAsrHeader, so a run-task and its finish-task match only when given the same
 * taskId. Incoming messages go through qwenAsrServerEvent, which tolerates missing sections.
 */
package cn.cydania.medical.ui.inquiry

import org.json.JSONArray
import org.json.JSONObject

/**
 * Declares 16 kHz PCM audio with Chinese and English language hints; the input object is sent
 * empty.
 */
internal fun qwenAsrRunTask(taskId: String, model: String): String = JSONObject()
    .put("header", qwenAsrHeader("run-task", taskId))
    .put(
        "payload",
        JSONObject()
            .put("task_group", "audio")
            .put("task", "asr")
            .put("function", "recognition")
            .put("model", model)
            .put(
                "parameters",
                JSONObject()
                    .put("format", "pcm")
                    .put("sample_rate", 16_000)
                    .put("language_hints", JSONArray().put("zh").put("en"))
                    .put("vad_model", "near_meeting_16k")
                    .put("keep_dialect", false),
            )
            .put("input", JSONObject()),
    ).toString()

internal fun qwenAsrFinishTask(taskId: String): String = JSONObject()
    .put("header", qwenAsrHeader("finish-task", taskId))
    .put("payload", JSONObject().put("input", JSONObject()))
    .toString()

/**
 * Malformed JSON throws JSONException here. A missing header or payload falls back to empty values
 * instead of failing.
 */
internal fun qwenAsrServerEvent(value: String): QwenAsrServerEvent {
    val envelope = JSONObject(value)
    val header = envelope.optJSONObject("header") ?: JSONObject()
    val sentence = envelope
        .optJSONObject("payload")
        ?.optJSONObject("output")
        ?.optJSONObject("sentence")
    // Example: header {"event":"e","message":"m"} with no payload gives name "e", text "", both
    // flags false and message "m"; error_message wins when both are present, and blank yields
    // null.
    return QwenAsrServerEvent(
        name = header.optString("event"),
        text = sentence?.optString("text").orEmpty(),
        sentenceEnd = sentence?.optBoolean("sentence_end") ?: false,
        heartbeat = sentence?.optBoolean("heartbeat") ?: false,
        message = header.optString("error_message").ifBlank { header.optString("message") }.ifBlank { null },
    )
}

/**
 * Each header marks the task as duplex streaming and ties it to the given task id.
 */
private fun qwenAsrHeader(action: String, taskId: String): JSONObject = JSONObject()
    .put("action", action)
    .put("task_id", taskId)
    .put("streaming", "duplex")
