/*
 * Immutable record of viewport height, patient cases top and content height.
 */
package cn.cydania.medical.ui.home

data class LandscapeRightPanelLayout(
    val viewportHeight: Float,
    val patientCasesTop: Float,
    val contentHeight: Float,
)
