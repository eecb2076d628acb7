package cn.cydania.medical.ui.settings

/** 设置页语音引擎下拉的一项。[value]：null=系统默认，"cosyvoice"=云端，其余为本地引擎包名。 */
data class VoiceEngineOptionItem(
    val value: String?,
    val label: String,
    val type: VoiceEngineType,
)
