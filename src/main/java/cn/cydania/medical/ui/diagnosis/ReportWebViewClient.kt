/*
 * WebViewClient that forwards each finished page load to a callback held in Compose State.
 */
package cn.cydania.medical.ui.diagnosis

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State

class ReportWebViewClient internal constructor(
    private val currentOnLoadedDelegate: State<(WebView) -> Unit>
) : WebViewClient() {
    /**
     * The url is ignored; only the finished WebView reaches the handler built from the State.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        reportWebViewOnLoaded(currentOnLoadedDelegate)(view)
    }
}
