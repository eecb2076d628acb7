/*
 * Searches prescriptions through PrescriptionRoute with a real PrescriptionViewModel and
 * KtorPrescriptionService, typing a query into the only text field and pressing send. It checks
 * that only the first match shows until the more button is pressed. It also checks that a query
 * with no match gives the not-found text, and that an HTTP failure puts its status code in the
 * error text.
 */
package cn.cydania.medical.ui.prescription

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.cydania.medical.BuildConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs against the medical API stand-in in stubs/.
@RunWith(RobolectricTestRunner::class)
class PrescriptionRouteTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Sets the content itself, so each test calls it once. The service defaults to the normal API
     * address.
     */
    private fun search(query: String, service: PrescriptionService = KtorPrescriptionService()) {
        rule.setContent { PrescriptionRoute(viewModel = PrescriptionViewModel(service), onBack = {}) }
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.onNodeWithText("发送").performClick()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun queryShowsFirstResultThenAllAfterMore() {
        search("桂枝")
        waitFor(hasText("桂枝汤：", substring = true))
        rule.onNodeWithText("麻黄汤：", substring = true).assertDoesNotExist()
        // Pressing more reveals the second result, and the more button is then gone because every
        // result is shown.
        rule.onNodeWithText("更多", substring = true).performClick()
        rule.onNodeWithText("麻黄汤：", substring = true).assertExists()
        rule.onNodeWithText("更多", substring = true).assertDoesNotExist()
    }

    @Test
    fun queryWithoutMatchSaysNothingWasFound() {
        search("无此方剂")
        waitFor(hasText("没有找到相关方剂", substring = true))
    }

    @Test
    fun failedReplyShowsItsMessage() {
        // The /missing suffix yields a 404, and that code must appear in the message.
        search("桂枝", KtorPrescriptionService(apiBaseUrl = BuildConfig.MEDICAL_API_BASE_URL + "/missing"))
        waitFor(hasText("方剂查询失败（HTTP 404）"))
    }
}
