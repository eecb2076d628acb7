/*
 * Supplies fixed card coordinates for the triage screen, one ten-item list per orientation.
 */
@file:JvmName("TriageLayoutKt")

package cn.cydania.medical.ui.triage

/**
 * Landscape uses x columns 240f to 1338f and y rows 194f to 542f, not as a full grid. In portrait,
 * flatMap gives ten positions, for example y=204f yields (35f, 204f) and (390f, 204f).
 */
fun triageCardPositions(landscape: Boolean): List<TriageCardPosition> = if (landscape) listOf(
    TriageCardPosition(240f, 368f), TriageCardPosition(606f, 368f), TriageCardPosition(240f, 542f), TriageCardPosition(606f, 542f),
    TriageCardPosition(240f, 194f), TriageCardPosition(972f, 194f), TriageCardPosition(972f, 368f), TriageCardPosition(1338f, 368f),
    TriageCardPosition(972f, 542f), TriageCardPosition(1338f, 542f)
)
// Portrait: two columns, one row per y value
else listOf(204f, 377f, 550f, 724f, 898f).flatMap { y -> listOf(TriageCardPosition(35f, y), TriageCardPosition(390f, y)) }
