/*
 * Describes one triage option: display text, the ordered capture steps, and an optional specialty
 * report that defaults to null.
 */
package cn.cydania.medical.ui.triage

import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.SpecialtyDiagnosisReport

data class TriageDiagnosisProtocol(
    val title: String,
    val subtitle: String,
    val steps: List<DiagnosisStep>,
    val report: SpecialtyDiagnosisReport? = null
)
