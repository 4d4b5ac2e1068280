/*
 * Tracks each main-page load for the Compose screen. A start clears any earlier error and sets
 * loading. A finish or a main-frame error clears loading and both refresh indicators. Start and
 * finish both refresh the back-navigation flag. After a finish, onPageReady lets callers run
 * scripts in the page. Followed links are sorted by scheme and host into loads inside the WebView,
 * blob downloads through requestBlobDownload, or hand-offs to openExternalLink.
 */
package com.selrilix.game

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Mirrors the page's loading, error and back-navigation state into Compose state, and decides
 * which followed links stay in the WebView.
 */
class AppWebViewClient(
    private val canGoBackState: MutableState<Boolean>,
    private val enableFileDownload: Boolean,
    private val requestBlobDownload: (WebView, String, String, String) -> Unit,
    context: Context,
    private val openExternalLink: (String) -> Unit,
    private val allowedDomains: Set<String>,
    private val openExternalLinksInBrowser: Boolean,
    private val updateDownloadReferer: (String?) -> Unit,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val onPageReady: (WebView) -> Unit,
    private val isLoadingState: MutableState<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Cleared first, so a retry that starts a new load hides the previous error overlay.
        loadErrorState.value = null
        isLoadingState.value = true
        syncCanGoBack(canGoBackState, view)
    }

    /**
     * onPageReady runs last, once the page can receive scripts.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        isLoadingState.value = false
        stopRefreshing()
        syncCanGoBack(canGoBackState, view)
        onPageReady(view)
    }

    /**
     * Only a failed main frame shows the error; a failed image or script of the page does not.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) {
            return
        }
        // Stored as text, so the overlay shows the WebView's own description, such as
        // net::ERR_NAME_NOT_RESOLVED in PageJobsTest.
        loadErrorState.value = error.description.toString()
        isLoadingState.value = false
        stopRefreshing()
    }

    /**
     * http(s) links to the current page's host or an allowed domain stay in the WebView; others go
     * to the browser when openExternalLinksInBrowser is set. Links of any other scheme (mailto:,
     * tel:, intent:, …) go to openExternalLink, except blob: links while downloads are enabled.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        val scheme = url.scheme?.lowercase()

        if (scheme == "blob" && enableFileDownload) {
            // The page's current URL, or its original URL when the current one is null, is kept as
            // the referer for the download that follows.
            updateDownloadReferer(view.url ?: view.originalUrl)
            // The last two arguments are passed as empty strings. Returning true keeps the WebView
            // from navigating to the blob URL itself.
            requestBlobDownload(view, url.toString(), "", "")
            return true
        }

        // A null scheme also lands here, so a URI without a scheme is handed to openExternalLink.
        if (scheme != "http" && scheme != "https") {
            openExternalLink(url.toString())
            return true
        }

        // With openExternalLinksInBrowser off, every http(s) link stays, whatever its host.
        // Returning false lets the WebView load it.
        if (!openExternalLinksInBrowser || isInternalHost(url.host, view.url)) {
            return false
        }

        openExternalLink(url.toString())
        return true
    }

    /**
     * An allowed domain also covers its subdomains, so "example.com" admits "www.example.com".
     */
    private fun isInternalHost(host: String?, currentUrl: String?): Boolean {
        // A link with no host is never internal, so it goes out when external links open in the
        // browser.
        if (host.isNullOrEmpty()) {
            return false
        }
        // Compared with the host of the page now shown. A null current URL, or one without a host,
        // leaves only allowedDomains able to match.
        val currentHost = currentUrl?.let { Uri.parse(it).host }
        return host.equals(currentHost, ignoreCase = true) ||
                allowedDomains.any { domain ->
                    host.equals(domain, ignoreCase = true) ||
                            host.endsWith(".$domain", ignoreCase = true)
                }
    }

    /**
     * Clears both the Compose flag and the layout's own spinner, which hold their states
     * separately.
     */
    private fun stopRefreshing() {
        isRefreshingState.value = false
        swipeRefreshLayout.isRefreshing = false
    }
}
