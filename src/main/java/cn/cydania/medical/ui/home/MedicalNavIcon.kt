/*
 * Fixed set of six navigation icon keys, visible only within this module.
 */
package cn.cydania.medical.ui.home

internal enum class MedicalNavIcon {
    HOME,
    INQUIRY,
    DIAGNOSIS,
    PRESCRIPTION,
    REPORT,
    SETTINGS,
}
