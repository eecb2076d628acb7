/*
 * Renders TriageDeskScreen under Robolectric with callbacks that store the requested steps, report
 * and chosen age group in fields. The test then taps a category card and an age group, and checks
 * that the stored values are that category's protocol.
 */
package cn.cydania.medical.ui.triage

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.SpecialtyDiagnosisReport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriageDeskScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * These stay null until the screen calls back, so a callback that never fires fails the
     * assertions.
     */
    private var ageGroup: String? = null
    private var steps: List<DiagnosisStep>? = null
    private var report: SpecialtyDiagnosisReport? = null

    // The comprehensive card goes through MedicalApp (MedicalAppTest); the category cards are tried here.
    private fun showDesk() = rule.setContent {
        TriageDeskScreen(
            onStartSpecialtyDiagnosisClick = { requestedSteps, requestedReport ->
                steps = requestedSteps
                report = requestedReport
            },
            onAgeGroupSelected = { ageGroup = it },
        )
    }

    @Test
    fun categoryCardStartsItsProtocolSteps() {
        showDesk()
        // performScrollTo brings the card into view first, because it may lie outside the visible
        // part of the desk.
        rule.onNodeWithTag("triage_card_痔疮").performScrollTo().performClick()
        rule.onNodeWithTag("age_group_老年").performClick()
        // assertEquals on lists also compares order, so the steps must arrive in exactly this
        // sequence.
        assertEquals(listOf(DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.UPPER_LIP), steps)
        assertEquals(SpecialtyDiagnosisReport.HEMORRHOIDS, report)
        // The age group should be the same label that ends the tapped node's tag.
        assertEquals("老年", ageGroup)
    }
}
