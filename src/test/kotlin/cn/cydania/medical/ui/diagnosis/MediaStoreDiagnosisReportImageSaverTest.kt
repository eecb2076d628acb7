package cn.cydania.medical.ui.diagnosis

import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import cn.cydania.medical.stubs.MediaStoreStandIn
import cn.cydania.medical.ui.reports.MediaStorePersonalReportRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaStoreDiagnosisReportImageSaverTest {
    @Test
    fun savedReportIsOneWebpUnderTodaysFolderThatPersonalReportsList() {
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The page engine reports at once that the current content is drawn.
        val webView = object : WebView(activity) {
            override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) = callback.onComplete(requestId)
        }
        // Robolectric's WebView has no engine to lay it out: the frame is set as the engine would.
        ReflectionHelpers.setField(webView, "mRight", 300)
        ReflectionHelpers.setField(webView, "mBottom", 500)

        MediaStoreDiagnosisReportImageSaver(activity.contentResolver).save(webView)
        REPORT_IMAGE_IO_EXECUTOR.submit {}.get()

        val report = MediaStorePersonalReportRepository(activity.contentResolver).loadReports().single()
        assertEquals("Documents/灵枢云境/${LocalDate.now()}/", report.relativePath)
        assertTrue(report.displayName.matches(Regex("全息诊断报告\\d{4}\\.webp")))
        val bytes = activity.contentResolver.openInputStream(Uri.parse(report.contentUri))!!.use { it.readBytes() }
        assertEquals("RIFF WEBP", String(bytes, 0, 4) + " " + String(bytes, 8, 4))
    }
}
