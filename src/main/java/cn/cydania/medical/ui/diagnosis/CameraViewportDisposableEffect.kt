/*
 * Unbinds the wrapped camera controller when Compose disposes the effect that holds it.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.runtime.DisposableEffectResult

private class CameraViewportDisposableEffect(
    private val controller: DiagnosisCameraController
) : DisposableEffectResult {
    override fun dispose() = controller.unbind()
}
