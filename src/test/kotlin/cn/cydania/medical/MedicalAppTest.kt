/*
 * Drives MedicalApp under Robolectric on a phone-sized screen through home navigation, the
 * comprehensive triage choices and the update offer. Each test first calls showApp, which builds
 * DiagnosisSessionViewModel through its Factory from the activity's cache folder and content
 * resolver, composes MedicalApp with it and returns it so a test can read session state. The await
 * helper polls the semantics tree for a text, and back presses the system back button and then
 * waits for the home tile again, so every step of a test waits for the screen it expects before
 * acting.
 */
package cn.cydania.medical

import android.app.DownloadManager
import android.content.Context
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import cn.cydania.medical.data.CacheDiagnosisPhotoStore
import cn.cydania.medical.stubs.StandInDiagnosisCameraController
import cn.cydania.medical.ui.diagnosis.DiagnosisSessionViewModel
import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.PictureAvailabilityService
import java.time.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MedicalAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // MedicalApp as MainActivity composes it behind the gate, with the camera stand-in.
    private fun showApp(): DiagnosisSessionViewModel {
        val activity = rule.activity
        // ViewModelProvider keyed on the activity hands back one instance per activity, built by
        // this Factory from the same four arguments the capture tests pass.
        val sessions = ViewModelProvider(
            activity,
            DiagnosisSessionViewModel.Factory(
                CacheDiagnosisPhotoStore(activity.cacheDir, activity.contentResolver),
                Clock.systemDefaultZone(),
                activity.cacheDir,
                PictureAvailabilityService(activity.contentResolver),
            ),
        )[DiagnosisSessionViewModel::class.java]
        // trialRemainingDays = 3 is what puts the three-day trial text on the home screen that the
        // first test waits for.
        rule.setContent { MedicalApp(sessions, StandInDiagnosisCameraController(), trialRemainingDays = 3) }
        return sessions
    }

    /**
     * Matches by substring, so the text may sit inside a longer label; if nothing matches within
     * 15 seconds, waitUntil throws ComposeTimeoutException and the test fails.
     */
    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun back() {
        // The dispatcher belongs to the main thread, so the back press is posted there; waiting
        // for the home tile afterwards makes each call end on the home screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        await("全息诊断")
    }

    @Test
    fun homeReachesTriageInquiryAndReportsAndComesBack() {
        showApp()
        await("试用剩余 3 天")
        rule.onNodeWithText("全息诊断").performClick()
        await("分诊台")
        back()
        rule.onNodeWithText("AI 问诊").performClick()
        // The inquiry screen is recognised by its welcome string resource, so the check follows
        // the resource text rather than a copy of it.
        await(rule.activity.getString(R.string.inquiry_welcome_message))
        back()
        // The report tile is awaited before it is tapped, since home has only just come back.
        await("报告")
        rule.onNodeWithText("报告").performClick()
        await("个人报告")
        back()
        // After the third return the home screen is showing again with its inquiry tile.
        rule.onNodeWithText("AI 问诊").assertExists()
    }

    @Test
    fun triageComprehensiveCardAsksGenderThenAgeAndStartsAllEightSteps() {
        val sessions = showApp()
        await("全息诊断")
        rule.onNodeWithText("全息诊断").performClick()
        // The taps follow the order in the test's name: card, then gender, then age group; after
        // idle the session's steps must equal every DiagnosisStep entry in declaration order.
        rule.onNodeWithTag("triage_comprehensive_card").performClick()
        rule.onNodeWithTag("comprehensive_gender_woman").performClick()
        rule.onNodeWithTag("age_group_中年").performClick()
        rule.waitForIdle()
        assertEquals(DiagnosisStep.entries.toList(), sessions.state.value.steps)
    }

    @Test
    fun higherVersionFromTheServerOffersTheUpgrade() {
        // An ANDROID_ID is written into Robolectric's secure settings before showApp, so it is in
        // place when the app starts.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "kiosk01")
        showApp()
        await("发现新版本")
        rule.onNodeWithText("升级版本").performClick()
        // Robolectric's DownloadManager shadow keeps what was enqueued, so the request made by the
        // upgrade button can be inspected.
        val downloads = rule.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        rule.waitForIdle()
        assertEquals(1, shadowOf(downloads).requestCount)
        // The request id is not handed to the test, so ids 0 to 2 are tried and the first one the
        // shadow knows is taken; with exactly one request counted, that is the upgrade download.
        val request = (0L..2L).firstNotNullOf { shadowOf(downloads).getRequest(it) }
        assertTrue(shadowOf(request).uri.toString().endsWith(".apk"))
        assertEquals("medical-update.apk", shadowOf(request).destination.lastPathSegment)
        // The download named by the server carries an HTTP Basic Authorization header.
        assertTrue(shadowOf(request).requestHeaders.any { it.first == "Authorization" && it.second.startsWith("Basic ") })
        // An update that the response places on another host is fetched without the credentials.
        val elsewhere = shadowOf(downloads).getRequest(enqueueAuthenticatedApkDownload(rule.activity, "https://mirror.invalid/medical.apk"))
        assertTrue(shadowOf(elsewhere).requestHeaders.none { it.first == "Authorization" })
    }
}
