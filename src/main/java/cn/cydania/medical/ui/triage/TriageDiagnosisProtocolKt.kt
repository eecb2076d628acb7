/*
 * Defines the fixed, ordered catalog of triage protocols as a top-level list, exposed to Java
 * under the class name set by the file annotation. Each entry supplies a title, a subtitle, the
 * capture steps in order, and the specialty report it maps to. The list holds ten entries, and
 * triageCardPositions also returns ten slots for either orientation.
 */
@file:JvmName("TriageDiagnosisProtocolKt")

package cn.cydania.medical.ui.triage

import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.SpecialtyDiagnosisReport

/**
 * Subtitles are free text written apart from the step lists, so changing an entry's steps leaves
 * its subtitle unchanged. Only the eighth entry omits report, which leaves it null. Steps repeat
 * freely across entries: four protocols use exactly TONGUE then TONGUE_BOTTOM.
 */
val triageDiagnosisProtocols = listOf(
    TriageDiagnosisProtocol(
        title = "心脑血管",
        subtitle = "拍面部、舌面\n舌底、耳朵",
        steps = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.FACE, DiagnosisStep.LEFT_EAR, DiagnosisStep.RIGHT_EAR),
        report = SpecialtyDiagnosisReport.VASCULATURE
    ),
    TriageDiagnosisProtocol(
        title = "高血压",
        subtitle = "拍舌面、舌底",
        steps = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM),
        report = SpecialtyDiagnosisReport.HYPERTENSION
    ),
    TriageDiagnosisProtocol("肺结节", "拍舌底", listOf(DiagnosisStep.TONGUE_BOTTOM), report = SpecialtyDiagnosisReport.LUNG),
    TriageDiagnosisProtocol(
        title = "抑郁症",
        subtitle = "拍舌面、舌底",
        steps = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM),
        report = SpecialtyDiagnosisReport.DEPRESSION
    ),
    TriageDiagnosisProtocol(
        title = "男科疾病",
        subtitle = "拍舌面、舌底",
        steps = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM),
        report = SpecialtyDiagnosisReport.GENITOURINARY
    ),
    TriageDiagnosisProtocol(
        title = "妇科疾病",
        subtitle = "拍舌面、舌底",
        steps = listOf(DiagnosisStep.TONGUE, DiagnosisStep.TONGUE_BOTTOM),
        report = SpecialtyDiagnosisReport.GYNECOLOGY
    ),
    TriageDiagnosisProtocol(
        title = "痔疮",
        subtitle = "拍舌底、上唇",
        steps = listOf(DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.UPPER_LIP),
        report = SpecialtyDiagnosisReport.HEMORRHOIDS
    ),
    TriageDiagnosisProtocol("病症", "拍舌面", listOf(DiagnosisStep.TONGUE)),
    TriageDiagnosisProtocol("高血脂", "拍上颚", listOf(DiagnosisStep.PALATE), report = SpecialtyDiagnosisReport.HYPERLIPIDEMIA),
    TriageDiagnosisProtocol("弓形虫", "拍下唇", listOf(DiagnosisStep.LOWER_LIP), report = SpecialtyDiagnosisReport.LIP)
)
