/*
 * Defines two genders with lowercase apiValue strings and chooses a step's guide drawable by
 * gender.
 */
package cn.cydania.medical.ui.diagnosis

import cn.cydania.medical.R

enum class DiagnosisGender(val apiValue: String) {
    MAN("man"),
    WOMAN("woman")
}

fun diagnosisGuideDrawable(
    step: DiagnosisStep,
    gender: DiagnosisGender?,
): Int = if (step == DiagnosisStep.FACE) {
    // Only FACE depends on gender; a null gender keeps the step's default guide.
    when (gender) {
        null -> step.guideDrawable
        DiagnosisGender.MAN -> R.drawable.triage_genitourinary_portrait
        DiagnosisGender.WOMAN -> R.drawable.triage_gynecology_portrait
    }
} else {
    step.guideDrawable
}
