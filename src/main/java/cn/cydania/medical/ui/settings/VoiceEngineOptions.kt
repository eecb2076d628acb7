/*
 * Builds the voice engine dropdown items, maps a stored engine value back to a label, and routes a
 * preview to local or cloud playback. All three functions rely on the same keys: null for the
 * system default and "cosyvoice" for the cloud engine.
 */
package cn.cydania.medical.ui.settings

import kotlin.Pair

private const val COSYVOICE_LABEL = "CosyVoice（阿里云）"

/**
 * 组装语音引擎下拉项，顺序固定：系统默认（本地）→ CosyVoice（云端）→ 系统已安装 TTS 引擎（本地）。
 * [installedEngines] 为 (包名, 显示名)。
 */
fun buildVoiceEngineOptions(installedEngines: List<Pair<String, String>>): List<VoiceEngineOptionItem> {
    val options = mutableListOf<VoiceEngineOptionItem>()
    options.add(VoiceEngineOptionItem(null, "系统默认", VoiceEngineType.LOCAL))
    options.add(VoiceEngineOptionItem("cosyvoice", COSYVOICE_LABEL, VoiceEngineType.CLOUD))
    // Each pair becomes one LOCAL item in input order, so an empty list yields only the two fixed
    // items.
    installedEngines.forEach { (pkg, name) ->
        options.add(VoiceEngineOptionItem(pkg, name, VoiceEngineType.LOCAL))
    }
    return options
}

/**
 * 当前选中引擎的展示名：null→系统默认；cosyvoice→CosyVoice（阿里云）；本地包名→查已安装列表显示名，
 * 查不到时退回原始包名。
 */
fun voiceEngineDisplayName(
    selectedEngine: String?,
    installedEngineLabel: (String) -> String?,
): String = when (selectedEngine) {
    null -> "系统默认"
    "cosyvoice" -> COSYVOICE_LABEL
    else -> installedEngineLabel(selectedEngine) ?: selectedEngine
}

/**
 * 设置页试听：按引擎类型分流。本地引擎走 [playLocal]（传引擎包名）；
 * 云端走 [playCloud]（传示例文本）。
 */
fun playVoicePreview(
    option: VoiceEngineOptionItem,
    sampleText: String,
    playLocal: (String?) -> Unit,
    playCloud: (String) -> Unit,
) {
    when (option.type) {
        VoiceEngineType.LOCAL -> playLocal(option.value)
        // The cloud path receives the sample text rather than option.value.
        VoiceEngineType.CLOUD -> playCloud(sampleText)
    }
}
