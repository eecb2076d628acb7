/*
 * Routes a save Result to the model: a success settles with the saved string, and a failure
 * settles with a message.
 */
package cn.cydania.medical.ui.diagnosis

private class CaptureSettleAction(
    private val saved: Result<String>,
    private val model: DiagnosisSessionViewModel,
    private val attempt: DiagnosisSessionViewModel.CaptureAttempt,
) {
    fun run() {
        val failure = saved.exceptionOrNull()
        if (failure == null) {
            model.settleSuccess(attempt, saved.getOrThrow())
        } else {
            // A failure without a message falls back to the fixed retry text.
            model.settleFailure(attempt, failure.message ?: "保存失败，请重试")
        }
    }
}
