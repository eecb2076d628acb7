/*
 * Either still loading, or ready with a service component name that may be null.
 */
package cn.cydania.medical.ui.inquiry

internal sealed interface SpeechServiceSelection {
    data object Loading : SpeechServiceSelection
    data class Ready(val serviceComponent: String?) : SpeechServiceSelection
}
