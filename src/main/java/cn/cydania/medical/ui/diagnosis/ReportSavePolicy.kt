/*
 * Saves only when enabled and the current generation differs from the saved one, so equal
 * generations never re-save.
 */
@file:JvmName("ReportSavePolicyKt")

package cn.cydania.medical.ui.diagnosis

internal fun shouldSaveDiagnosisReport(
    enabled: Boolean,
    savedGeneration: Int,
    generation: Int,
): Boolean = enabled && savedGeneration != generation
