/*
 * Settles an import Result on the model, using the saved string on success and the failure message
 * otherwise.
 */
package cn.cydania.medical.ui.diagnosis

private class ImportSettleAction(
    private val saved: Result<String>,
    private val model: DiagnosisSessionViewModel,
    private val attempt: DiagnosisSessionViewModel.CaptureAttempt,
) {
    fun run() {
        val failure = saved.exceptionOrNull()
        if (failure == null) {
            model.settleSuccess(attempt, saved.getOrThrow())
        } else {
            // Failures without a message get a fixed import-retry text.
            model.settleFailure(attempt, failure.message ?: "导入图片失败，请重试")
        }
    }
}
