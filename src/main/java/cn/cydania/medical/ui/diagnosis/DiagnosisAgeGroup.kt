/*
 * Five fixed age bands, each pairing a display label with a drawable resource id for its icon.
 */
package cn.cydania.medical.ui.diagnosis

import cn.cydania.medical.R

internal enum class DiagnosisAgeGroup(val label: String, val icon: Int) {
    CHILD("儿童", R.drawable.age_child),
    ADOLESCENT("少年", R.drawable.age_adolescent),
    YOUNG_ADULT("青年", R.drawable.age_young_adult),
    MIDDLE_AGED("中年", R.drawable.age_middle_aged),
    ELDERLY("老年", R.drawable.age_elderly)
}
