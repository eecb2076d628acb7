/*
 * The four states a camera binding can be in: initializing, ready, failed with a message, or no
 * hardware.
 */
package cn.cydania.medical.ui.diagnosis

internal sealed interface DiagnosisCameraBindingState {
    data object Initializing : DiagnosisCameraBindingState
    data object Ready : DiagnosisCameraBindingState
    data class Error(val message: String) : DiagnosisCameraBindingState
    data object NoHardware : DiagnosisCameraBindingState
}
