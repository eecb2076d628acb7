/*
 * Supports speech input: declares the recognizer contract, chooses a backend, builds a Mandarin
 * recognition intent, picks the best transcription and turns error codes into user-facing
 * messages. The service lookup collects every installed service that answers the
 * RecognitionService interface, along with its permission facts, and leaves the final choice to
 * selectRecognitionService.
 */
package cn.cydania.medical.ui.inquiry

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** 语音识别器。 */
internal interface InquirySpeechRecognizer {
    fun start()

    fun finish()

    fun cancel()

    fun destroy()
}

/**
 * Only the exact string "qwen" selects QWEN. Null, a different letter case or any other value
 * falls back to ANDROID.
 */
fun speechRecognitionBackend(selectedService: String?): SpeechRecognitionBackend {
    return if (selectedService == "qwen") {
        SpeechRecognitionBackend.QWEN
    } else {
        SpeechRecognitionBackend.ANDROID
    }
}

/**
 * Asks for free-form Chinese recognition with partial results and up to three candidates. The
 * caller's package is stored under two separate keys.
 */
fun inquiryRecognitionIntent(callingPackage: String): Intent {
    return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        putExtra("calling_package", callingPackage)
        putExtra("android.intent.extra.CALLING_PACKAGE", callingPackage)
        // Engine-specific extras read by some third-party recognition services
        putExtra("language", "zh_cn")
        putExtra("accent", "mandarin")
        putExtra("domain", "iat")
        putExtra("engine_type", "cloud")
    }
}

/**
 * Returns the first non-blank candidate, trimmed; for example, [" ", " sore throat "] gives "sore
 * throat". A null bundle, a missing list or an all-blank list gives null.
 */
fun bestRecognitionText(results: Bundle?): String? {
    return results
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull { it.isNotBlank() }
        ?.trim()
}

/**
 * An unavailable service is checked first and overrides any error code. Codes not listed get the
 * generic retry message.
 */
fun inquiryRecognitionErrorMessage(errorCode: Int, available: Boolean = true): String {
    return when {
        !available ->
            "设备没有可用的语音识别服务，请使用文字输入"

        errorCode == SpeechRecognizer.ERROR_NETWORK ||
            errorCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "语音识别网络异常，请重试或使用文字输入"

        errorCode == SpeechRecognizer.ERROR_AUDIO ->
            "无法读取麦克风，请重试"

        errorCode == SpeechRecognizer.ERROR_NO_MATCH ->
            "没有听清，请重新说一遍"

        errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            "没有检测到语音，请重试"

        errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            "语音识别正忙，请稍后重试"

        errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            "未授予录音权限，仍可使用文字问诊"

        else -> "语音识别失败，请重试或使用文字输入"
    }
}

internal fun Context.findPermittedRecognitionService(preferredService: String?): ComponentName? {
    val packageManager = packageManager
    // Reads the system's current recognition service. The result is null when the setting is unset
    // or is not a parsable component name.
    val currentService = Settings.Secure.getString(
        contentResolver,
        "voice_recognition_service"
    )?.let(ComponentName::unflattenFromString)
    val currentPackage = currentService?.packageName
    val candidates = packageManager.queryIntentServices(
        Intent(RecognitionService.SERVICE_INTERFACE),
        0
    ).mapNotNull { resolveInfo ->
        val service = resolveInfo.serviceInfo ?: return@mapNotNull null
        RecognitionServiceCandidate(
            packageName = service.packageName,
            className = service.name,
            recordAudioGranted = packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO,
                service.packageName
            ) == PackageManager.PERMISSION_GRANTED,
            bindPermissionGranted = service.permission == null ||
                packageManager.checkPermission(service.permission, packageName) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val selected = selectRecognitionService(candidates, currentPackage, preferredService)
    return selected?.let { ComponentName(it.packageName, it.className) }
}
