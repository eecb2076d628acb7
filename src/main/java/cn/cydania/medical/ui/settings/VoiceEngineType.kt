package cn.cydania.medical.ui.settings

/** 语音引擎类型：本地或云端。 */
enum class VoiceEngineType { LOCAL, CLOUD }
