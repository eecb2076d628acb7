package cn.cydania.medical

/**
 * 更新包 APK 下载进度。
 */
data class ApkDownloadProgress(
    val fraction: Float,
    val percent: Int,
    val finished: Boolean,
    val message: String
)
