/*
 * Adapts a camera controller into a no-argument callback that calls retryBinding.
 */
package cn.cydania.medical.ui.diagnosis

private class RetryBindingFirstReference(
    private val controller: DiagnosisCameraController
) : () -> Unit {
    override fun invoke() = controller.retryBinding()
}
