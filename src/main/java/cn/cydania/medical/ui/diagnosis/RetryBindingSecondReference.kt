/*
 * A no-argument callback that forwards each call to retryBinding on the given controller.
 */
package cn.cydania.medical.ui.diagnosis

private class RetryBindingSecondReference(
    private val controller: DiagnosisCameraController
) : () -> Unit {
    override fun invoke() = controller.retryBinding()
}
