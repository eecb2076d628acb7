/*
 * Builds the address of a home article from the API base URL and the merchant, then shows that
 * page in a WebView inside a Compose screen with a top bar, a loading spinner and a retry panel.
 * The WebView is not built at once: a launched effect waits one frame and a short delay, then
 * flips a flag that lets the AndroidView factory run. The WebViewClient callbacks write the shared
 * `loading` and `failed` state, which drives the view's visibility and the overlays. Retry reuses
 * the stored WebView, and disposal stops and destroys it.
 */
package cn.cydania.medical.ui.home

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import kotlinx.coroutines.delay

/**
 * The origin is the base URL with trailing slashes and then one final "/v3" removed. For example,
 * "X/v3/" becomes "X/v3" and then "X", so the result is "X/static/<path>/<fileName>".
 */
fun homeArticleUrl(
    apiBaseUrl: String,
    merchant: String,
    article: HomeArticle
): String {
    // Trimming must come before removeSuffix, or a trailing slash would hide the "/v3" suffix.
    // Only a suffix at the very end is removed.
    val origin = apiBaseUrl
        .trimEnd('/')
        .removeSuffix("/v3")
    // Only the company article is merchant specific; the demo merchant and all other articles use the shared pages.
    val merchantPath = when (article) {
        HomeArticle.COMPANY -> if (merchant == "demo") "aigcsst" else merchant
        else -> "aigcsst"
    }
    return "$origin/static/$merchantPath/${article.fileName}"
}

/**
 * The pause, in milliseconds, after the first frame before the WebView may be created.
 */
private const val WEBVIEW_CREATION_DELAY_MILLIS = 100L

@Composable
fun HomeArticleWebScreen(
    article: HomeArticle,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    merchant: String = BuildConfig.MERCHANT,
    apiBaseUrl: String = BuildConfig.MEDICAL_API_BASE_URL
) {
    // Keyed on all three inputs, so the URL and the URL-keyed remembers below change only when one
    // of them changes.
    val url = remember(apiBaseUrl, merchant, article) {
        homeArticleUrl(apiBaseUrl, merchant, article)
    }

    // Holds the instance the factory creates, so that reload and dispose can reach it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var createWebView by remember { mutableStateOf(false) }
    // Starts true so the spinner already shows during the wait before the WebView exists.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Clears the failure and shows the spinner before reloading, so the error panel disappears
    // immediately on retry.
    val reloadPage: () -> Unit = remember(url) {
        {
            failed = false
            loading = true
            webView?.loadUrl(url)
        }
    }
    // The view starts invisible and gets the same cream background as the screen, so no half-drawn
    // page shows through.
    val articleWebViewFactory = remember(url) {
        { context: android.content.Context ->
            WebView(context).apply {
                visibility = View.INVISIBLE
                setBackgroundColor(Color.rgb(0xF9, 0xF3, 0xE7))
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        // Each new navigation, including a retry, hides the view again and resets
                        // both flags.
                        view?.visibility = View.INVISIBLE
                        loading = true
                        failed = false
                    }

                    // Reveals the page as soon as its first content can be drawn, unless a
                    // main-frame error has already marked it failed.
                    override fun onPageCommitVisible(view: WebView?, url: String?) {
                        view?.visibility = if (failed) View.INVISIBLE else View.VISIBLE
                    }

                    // Visibility is checked again here because this callback can follow an error
                    // for the same load.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view?.visibility = if (failed) View.INVISIBLE else View.VISIBLE
                        loading = false
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only a failure of the main document counts as failed. Errors on
                        // subresources such as images or scripts leave the page shown.
                        if (request?.isForMainFrame == true) {
                            view?.visibility = View.INVISIBLE
                            loading = false
                            failed = true
                        }
                    }

                    override fun onReceivedHttpError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        errorResponse: WebResourceResponse?
                    ) {
                        // An HTTP error status on the main document, such as 404, is handled the
                        // same way as a network error.
                        if (request?.isForMainFrame == true) {
                            view?.visibility = View.INVISIBLE
                            loading = false
                            failed = true
                        }
                    }
                }
                // Publishes the instance before loading, so reloadPage and the dispose step can
                // act on it.
                webView = this
                loadUrl(url)
            }
        }
    }

    // Keyed on Unit, it runs its cleanup once, when the screen leaves composition, then clears the
    // reference.
    DisposableEffect(Unit) {
        onDispose {
            webView?.stopLoading()
            webView?.destroy()
            webView = null
        }
    }

    // Create the WebView only after the first frame has been drawn and a short delay.
    LaunchedEffect(url) {
        // Suspends until a frame is produced, so the app bar and spinner render before the WebView
        // is built.
        withFrameNanos { }
        delay(WEBVIEW_CREATION_DELAY_MILLIS)
        createWebView = true
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color(0xFFF9F3E7))
            .medicalScreenInsets()
            .testTag("home_article_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // The 48 dp top padding keeps the content below the app bar, and clipping stops the
        // WebView from drawing outside this box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 48.dp)
                .clipToBounds()
                .testTag("home_article_content"),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs only when the AndroidView is first composed. After that, reloads go
            // through the stored webView.
            if (createWebView) {
                AndroidView(
                    factory = articleWebViewFactory,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("home_article_webview")
                )
            }

            // Declared after the WebView, so the spinner draws on top of it.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .testTag("company_profile_loading")
                )
            }

            // On failure the WebView is invisible, so this panel is all that shows. Its button
            // calls reloadPage.
            if (failed) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("${article.title}加载失败")
                    Button(
                        onClick = reloadPage,
                        modifier = Modifier.testTag("company_profile_retry")
                    ) {
                        Text("重试")
                    }
                }
            }
        }

        // Drawn last with a high zIndex, so the bar stays above all the content.
        MedicalTopAppBar(
            title = article.title,
            onBackClick = onBackClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .zIndex(10f)
                .testTag("home_article_app_bar"),
            "返回"
        )
    }
}
