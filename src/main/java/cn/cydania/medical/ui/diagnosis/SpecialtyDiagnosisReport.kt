/*
 * Lists the specialty report kinds, each paired with a lowercase endpoint path matching its own
 * name.
 */
package cn.cydania.medical.ui.diagnosis

enum class SpecialtyDiagnosisReport(val endpointPath: String) {
    VASCULATURE("vasculature"),
    HYPERTENSION("hypertension"),
    DEPRESSION("depression"),
    HYPERLIPIDEMIA("hyperlipidemia"),
    HEMORRHOIDS("hemorrhoids"),
    LIP("lip"),
    GYNECOLOGY("gynecology"),
    GENITOURINARY("genitourinary"),
    LUNG("lung"),
}
