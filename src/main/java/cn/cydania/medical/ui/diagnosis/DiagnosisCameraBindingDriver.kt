/*
 * Attaches and detaches a camera; bind reports its outcome through a Result callback.
 */
package cn.cydania.medical.ui.diagnosis

internal interface DiagnosisCameraBindingDriver {
    fun bind(onResult: (Result<Unit>) -> Unit)
    fun unbind()
}
