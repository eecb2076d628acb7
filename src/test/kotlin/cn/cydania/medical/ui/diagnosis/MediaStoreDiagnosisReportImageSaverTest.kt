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
        // The page engine reports at once that the current content is drawn. Robolectric's WebView
        // has no engine to take a new frame: the last one handed to it is kept.
        val webView = object : WebView(activity) {
            var frame = emptyList<Int>()
            override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) = callback.onComplete(requestId)
            override fun setFrame(l: Int, t: Int, r: Int, b: Int) = super.setFrame(l, t, r, b).also { frame = listOf(l, t, r, b) }
        }
        // The frame is set as the engine would, below the screen's top bar.
        ReflectionHelpers.setField(webView, "mRight", 300)
        ReflectionHelpers.setField(webView, "mTop", 100)
        ReflectionHelpers.setField(webView, "mBottom", 600)

        MediaStoreDiagnosisReportImageSaver(activity.contentResolver).save(webView)
        REPORT_IMAGE_IO_EXECUTOR.submit {}.get()
        // The capture puts the WebView back where it was.
        assertEquals(listOf(0, 100, 300, 600), webView.frame)

        val report = MediaStorePersonalReportRepository(activity.contentResolver).loadReports().single()
        assertEquals("Documents/灵枢云境/${LocalDate.now()}/", report.relativePath)
        assertTrue(report.displayName.matches(Regex("全息诊断报告\\d{4}\\.webp")))
        val bytes = activity.contentResolver.openInputStream(Uri.parse(report.contentUri))!!.use { it.readBytes() }
        assertEquals("RIFF WEBP", String(bytes, 0, 4) + " " + String(bytes, 8, 4))
    }
}
