package cn.cydania.medical.ui.diagnosis

/**
 * apiValue is the lowercase wire string, separate from the constant name.
 */
enum class DiagnosisGender(val apiValue: String) {
    MAN("man"),
    WOMAN("woman")
}
