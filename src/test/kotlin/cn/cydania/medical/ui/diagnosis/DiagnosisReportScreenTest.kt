/*
 * Tests DiagnosisReportScreen with a symptoms request for one tongue photo: loading over the
 * network through KtorDiagnosisReportLoader, failure and retry, printing, ending, and saving the
 * report image. Robolectric's WebView does not run pages, so tests find the WebView in the window
 * and call its client's onPageFinished by hand; print calls are captured by the
 * RecordingPrintManager shadow registered in @Config. The jobs list is static, so the print test
 * clears it before use.
 */
package cn.cydania.medical.ui.diagnosis

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DiagnosisReportScreenTest.RecordingPrintManager::class])
class DiagnosisReportScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** Robolectric has no print service: this records what the app hands to PrintManager. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            // Records the job name and attributes and returns null, since no job is created.
            jobs += name to attributes
            return null
        }

        // Static, so entries persist across tests until cleared.
        companion object { val jobs = mutableListOf<Pair<String, PrintAttributes?>>() }
    }

    private val tongue = listOf(DiagnosisStep.TONGUE)

    private fun tonguePhoto(): List<String> {
        // A 64-byte temp file holding bytes 0 to 63; its size shows up in the server's reply
        // below.
        val file = File.createTempFile("tongue", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        return listOf(file.toURI().toString())
    }

    private fun webView(view: View = rule.activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun showReport(loader: DiagnosisReportLoader, onEnd: () -> Unit = {}, saver: DiagnosisReportImageSaver? = null, saveEnabled: () -> Boolean = { true }) {
        // symptomGender WOMAN with the tongue step gives the symptoms/woman request.
        val request = diagnosisReportRequest(tongue, tonguePhoto(), symptomGender = DiagnosisGender.WOMAN)!!
        rule.setContent {
            // saveEnabled is called during composition, so a Compose state read inside it
            // recomposes the screen when it changes.
            DiagnosisReportScreen(request, loader, onBackClick = {}, onDiagnosisEndClick = onEnd, imageSaver = saver, saveReportEnabled = saveEnabled())
        }
    }

    private val staticLoader = object : DiagnosisReportLoader {
        // Returns a fixed HTML page without any network.
        override suspend fun load(request: DiagnosisReportRequest) =
            DiagnosisReportLoadResult.Success("<html><body>报告</body></html>", "text/html", "utf-8")
    }

    private fun finishPage(): WebView {
        rule.waitUntil(5_000) { webView() != null }
        val view = webView()!!
        // The client's onPageFinished is called on the idle main thread, as if the page had
        // finished loading.
        rule.runOnIdle { shadowOf(view).webViewClient.onPageFinished(view, null) }
        return view
    }

    @Test
    fun generatedReportFromTheServerIsShownInTheWebView() {
        showReport(KtorDiagnosisReportLoader(rule.activity.contentResolver))
        // Waits up to 20 seconds for loadDataWithBaseURL, since this load goes over the network.
        rule.waitUntil(20_000) { webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val page = shadowOf(webView()!!).lastLoadDataWithBaseURL
        // The page's base URL is the endpoint URL built from BuildConfig.MEDICAL_API_BASE_URL and
        // the request's endpoint path.
        assertEquals("${BuildConfig.MEDICAL_API_BASE_URL}/inspection/demo/report/symptoms/woman", page.baseUrl)
        // The body must name the endpoint and list the front photo with its file name and its
        // 64-byte size.
        assertTrue(page.data, page.data.contains("诊断报告（symptoms/woman）") && page.data.contains("front（tongue-front.jpg）：64 字节"))
    }

    @Test
    fun serverFailureShowsItsMessageAndRetryLoadsAgain() {
        // expectSuccess = false keeps a 404 as a response instead of an exception, so the loader
        // can put the status into its message.
        val client = HttpClient(Android) { expectSuccess = false }
        // The first argument opens photo URIs as files; appending "/missing" to the base URL gives
        // a 404.
        val ktor = KtorDiagnosisReportLoader({ File(URI(it)).inputStream() }, client, BuildConfig.MEDICAL_API_BASE_URL + "/missing")
        var loads = 0
        showReport(object : DiagnosisReportLoader {
            // Wrapping the loader counts each load, including the retry.
            override suspend fun load(request: DiagnosisReportRequest) = ktor.load(request).also { loads++ }
        })
        rule.waitUntil(20_000) { loads == 1 }
        rule.onNodeWithText("生成诊断报告失败（HTTP 404）", substring = true).assertExists()
        // Retry starts a second load.
        rule.onNodeWithText("重新生成").performClick()
        rule.waitForIdle()
        rule.waitUntil(20_000) { loads == 2 }
    }

    @Test
    fun printButtonStartsAnA4ColourJob() {
        // Clearing first keeps jobs from other tests out of single().
        RecordingPrintManager.jobs.clear()
        showReport(staticLoader)
        finishPage()
        rule.onNodeWithTag("diagnosis_report_header_print").performClick()
        // single() requires exactly one print job.
        val (name, attributes) = RecordingPrintManager.jobs.single()
        assertEquals("全息诊断报告", name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes!!.mediaSize)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.colorMode)
    }

    @Test
    fun endButtonEndsTheDiagnosis() {
        var ended = false
        showReport(staticLoader, onEnd = { ended = true })
        rule.onNodeWithText("结束诊断").performClick()
        assertTrue(ended)
    }

    @Test
    fun reportIsSavedOncePerGenerationWhenTheSettingIsOn() {
        val saved = mutableListOf<WebView>()
        // enabled is Compose state, so changing it recomposes the screen.
        var enabled by mutableStateOf(false)
        showReport(staticLoader, saver = object : DiagnosisReportImageSaver {
            override fun save(webView: WebView) { saved += webView }
        }, saveEnabled = { enabled })
        val view = finishPage()
        // With saving off, the first page finish saves nothing.
        rule.runOnIdle { assertEquals(0, saved.size) }
        enabled = true
        // After saving is turned on, a second page finish saves that WebView once.
        rule.runOnIdle { shadowOf(view).webViewClient.onPageFinished(view, null) }
        rule.runOnIdle { assertEquals(listOf(view), saved) }
    }
}
