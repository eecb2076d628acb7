/*
 * Holds feature flags, camera id and speech engine names; zoomRatio defaults to null and
 * prescription to true.
 */
package cn.cydania.medical.device

data class RemoteAppSettings(
    val report: Boolean,
    val picture: Boolean,
    val cameraId: String,
    val ttsEngine: String,
    val sttEngine: String,
    val zoomRatio: Float? = null,
    val prescription: Boolean = true
)
