package cn.cydania.medical.ui.triage

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.cydania.medical.ui.diagnosis.DiagnosisGender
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

    private var ageGroup: String? = null
    private var gender: DiagnosisGender? = null
    private var steps: List<DiagnosisStep>? = null
    private var report: SpecialtyDiagnosisReport? = null

    // Wired as MedicalApp wires the desk: a comprehensive start captures every step.
    private fun showDesk() = rule.setContent {
        TriageDeskScreen(
            onStartComprehensiveDiagnosisClick = { gender = it; steps = DiagnosisStep.entries.toList() },
            onStartSpecialtyDiagnosisClick = { requestedSteps, requestedReport ->
                steps = requestedSteps
                report = requestedReport
            },
            onAgeGroupSelected = { ageGroup = it },
        )
    }

    @Test
    fun comprehensiveCardAsksGenderThenAgeAndStartsAllEightSteps() {
        showDesk()
        rule.onNodeWithTag("triage_comprehensive_card").performClick()
        rule.onNodeWithTag("comprehensive_gender_woman").performClick()
        rule.onNodeWithTag("age_group_中年").performClick()
        assertEquals(DiagnosisGender.WOMAN, gender)
        assertEquals("中年", ageGroup)
        assertEquals(8, steps?.size)
    }

    @Test
    fun categoryCardStartsItsProtocolSteps() {
        showDesk()
        rule.onNodeWithTag("triage_card_痔疮").performScrollTo().performClick()
        rule.onNodeWithTag("age_group_老年").performClick()
        assertEquals(listOf(DiagnosisStep.TONGUE_BOTTOM, DiagnosisStep.UPPER_LIP), steps)
        assertEquals(SpecialtyDiagnosisReport.HEMORRHOIDS, report)
        assertEquals("老年", ageGroup)
    }
}
