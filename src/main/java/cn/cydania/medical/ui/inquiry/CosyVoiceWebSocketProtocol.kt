/*
 * Builds the JSON text frames of one duplex speech task. A run-task frame opens it with model,
 * voice and audio settings, continue-task frames carry text, and a finish-task frame ends or
 * cancels it. All three use the same header shape, keyed by the task id the caller supplies.
 */
package cn.cydania.medical.ui.inquiry

import org.json.JSONObject

/**
 * Requests plain-text input and PCM audio at 24,000 Hz, with volume 50 and rate and pitch 1.0; the
 * input object is sent empty.
 */
internal fun cosyVoiceRunTask(taskId: String, model: String, voice: String): String =
    JSONObject()
        .put("header", taskHeader("run-task", taskId))
        .put("payload", JSONObject()
            .put("task_group", "audio")
            .put("task", "tts")
            .put("function", "SpeechSynthesizer")
            .put("model", model)
            .put("parameters", JSONObject()
                .put("text_type", "PlainText")
                .put("voice", voice)
                .put("format", "pcm")
                .put("sample_rate", 24_000)
                .put("volume", 50)
                .put("rate", 1.0)
                .put("pitch", 1.0))
            .put("input", JSONObject()))
        .toString()

internal fun cosyVoiceContinueTask(taskId: String, text: String): String =
    JSONObject()
        .put("header", taskHeader("continue-task", taskId))
        .put("payload", JSONObject().put("input", JSONObject().put("text", text)))
        .toString()

/**
 * When cancel is true the input carries a cancel directive; otherwise the input is an empty
 * object.
 */
internal fun cosyVoiceFinishTask(taskId: String, cancel: Boolean): String =
    JSONObject()
        .put("header", taskHeader("finish-task", taskId))
        .put("payload", JSONObject().put(
            "input",
            if (cancel) JSONObject().put("directive", "cancel") else JSONObject(),
        ))
        .toString()

/**
 * Every frame header sets streaming to duplex.
 */
private fun taskHeader(action: String, taskId: String): JSONObject =
    JSONObject()
        .put("action", action)
        .put("task_id", taskId)
        .put("streaming", "duplex")
