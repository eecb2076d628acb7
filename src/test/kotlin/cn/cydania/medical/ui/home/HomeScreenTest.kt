/*
 * Checks the home screen with Compose tests on Robolectric. The tests cover which navigation tabs
 * appear for the report and prescription settings, and that the AI inquiry card calls its
 * callback. They also check that an article card swaps in HomeArticleWebScreen, whose WebView is
 * found by walking the activity's view tree. The error test calls the WebView's client directly
 * with a main-frame 404 and checks that the retry button clears the failure text. Each test sets
 * its own content, and webView() and find() only read the views already on screen.
 */
package cn.cydania.medical.ui.home

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.cydania.medical.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsCardsAndHidesPrescriptionAndReportTabsWhenTheirSettingsAreOff() {
        var inquiryOpened = false
        // Held in Compose state, so setting it to true later recomposes HomeScreen with both tabs,
        // without another setContent call.
        var enabled by mutableStateOf(false)
        rule.setContent {
            HomeScreen(
                onAiConsultClick = { inquiryOpened = true },
                showReportNavigation = enabled,
                showPrescriptionNavigation = enabled,
            )
        }
        rule.onNodeWithText("全息诊断").assertExists()
        listOf("问诊", "望诊", "设置").forEach { rule.onNodeWithText(it).assertExists() }
        // onAllNodes with a count of zero passes when no node carries the label, so the tabs are
        // proven absent rather than merely hidden.
        listOf("方剂", "报告").forEach { rule.onAllNodesWithText(it).assertCountEquals(0) }
        rule.onNodeWithText("AI 问诊").performClick()
        assertEquals(true, inquiryOpened)
        enabled = true
        listOf("方剂", "报告").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun articleCardOpensItsPageInTheWebView() {
        var article by mutableStateOf<HomeArticle?>(null)
        rule.setContent {
            // While article is null the home screen shows. A card click sets it, and the back
            // callback resets it to null.
            article?.let { HomeArticleWebScreen(article = it, onBackClick = { article = null }) }
                ?: HomeScreen(onArticleClick = { article = it })
        }
        rule.onNodeWithTag("home_article_hologram_card").performClick()
        // The WebView is an Android view created after composition, so the test polls the view
        // tree for up to five seconds before reading the URL it loaded.
        rule.waitUntil(5_000) { webView() != null }
        // The page origin is the API base URL with its trailing slashes and then a final /v3
        // removed. For example, "x/v3/" becomes "x/v3" and then "x".
        val origin = BuildConfig.MEDICAL_API_BASE_URL.trimEnd('/').removeSuffix("/v3")
        assertEquals("$origin/static/aigcsst/hologram.html", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun mainFrameHttpErrorShowsRetryThatClearsTheError() {
        rule.setContent { HomeArticleWebScreen(article = HomeArticle.COMPANY, onBackClick = {}) }
        rule.waitUntil(5_000) { webView() != null }
        val view = webView()!!
        // A minimal request for the page the WebView last loaded, marked as the main frame, so the
        // error concerns the page itself and not a sub-resource.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(shadowOf(view).lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        rule.runOnUiThread {
            // The client callback is driven on the UI thread with a bare 404 response that has no
            // body or headers.
            shadowOf(view).webViewClient.onReceivedHttpError(view, request, WebResourceResponse(null, null, 404, "Not Found", null, null))
        }
        rule.onNodeWithText("公司简介加载失败").assertExists()
        rule.onNodeWithText("重试").performClick()
        rule.onAllNodesWithText("公司简介加载失败").assertCountEquals(0)
    }

    /**
     * The search starts at the window's decor view, so a WebView anywhere under the Compose host
     * is reached.
     */
    private fun webView(): WebView? = find(rule.activity.window.decorView)

    /**
     * Depth-first search: a view that is itself a WebView is returned. Otherwise each child of a
     * ViewGroup is searched in order and the first hit wins, and null is returned when there is
     * none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
