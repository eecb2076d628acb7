/*
 * Either still loading, or ready with a text-to-speech engine package that may be null.
 */
package cn.cydania.medical.ui.inquiry

internal sealed interface TtsEngineSelection {
    data object Loading : TtsEngineSelection
    data class Ready(val enginePackage: String?) : TtsEngineSelection
}
