/*
 * Names the two speech playback backends: the Android engine and CosyVoice.
 */
package cn.cydania.medical.ui.inquiry

enum class TtsPlaybackBackend {
    ANDROID,
    COSYVOICE,
}
