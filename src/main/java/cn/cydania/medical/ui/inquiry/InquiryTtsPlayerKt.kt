/*
 * Only "cosyvoice" selects the COSYVOICE backend, while null or any other engine name yields
 * ANDROID.
 */
@file:JvmName("InquiryTtsPlayerKt")

package cn.cydania.medical.ui.inquiry

fun ttsPlaybackBackend(selectedEngine: String?): TtsPlaybackBackend =
    if (selectedEngine == "cosyvoice") {
        TtsPlaybackBackend.COSYVOICE
    } else {
        TtsPlaybackBackend.ANDROID
    }
