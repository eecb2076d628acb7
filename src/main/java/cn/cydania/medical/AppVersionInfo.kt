package cn.cydania.medical

/** 服务端返回的版本信息。 */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String?,
    val downloadUrl: String?,
    val description: String?
)
