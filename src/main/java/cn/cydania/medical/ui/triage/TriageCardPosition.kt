package cn.cydania.medical.ui.triage

/**
 * Top-left corner of a category card, in the triage desk's design units.
 */
data class TriageCardPosition(
    val x: Float,
    val y: Float,
)
