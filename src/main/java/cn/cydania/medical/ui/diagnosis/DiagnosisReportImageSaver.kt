/*
 * Declares the single operation for saving a WebView's report as an image.
 */
package cn.cydania.medical.ui.diagnosis

import android.webkit.WebView

interface DiagnosisReportImageSaver {
    fun save(webView: WebView)
}
