/*
 * Enumerates ten named destinations; their ordinals follow this declaration order.
 */
package cn.cydania.medical

enum class MedicalDestination {
    HOME,
    TRIAGE,
    CAPTURE,
    REVIEW,
    REPORT,
    PERSONAL_REPORTS,
    SETTINGS,
    HOME_ARTICLE,
    INQUIRY,
    PRESCRIPTION
}
