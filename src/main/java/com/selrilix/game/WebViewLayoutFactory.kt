/*
 * Builds the pull-to-refresh container that hosts a freshly created WebView, then wires that
 * WebView into the shared Compose states and loads the start URL. The WebView is published through
 * webViewState and onWebViewReady before its settings, cookies, JavaScript bridge, clients and
 * download listener are attached. A window-insets listener on the activity's decor view pins the
 * page's compose bar above the keyboard and restores the scroll position when the keyboard closes.
 * Pull-to-refresh gestures go through onRefresh, and downloads go through onDownloadStart, which
 * sends each URL to the blob bridge, the system listener or an external opener.
 */
package com.selrilix.game

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Factory that configures and returns the hosting [SwipeRefreshLayout]
 * containing the app's WebView.
 */
class WebViewLayoutFactory(
    private val onWebViewReady: (WebView) -> Unit,
    private val enablePullToRefresh: Boolean,
    private val brandColor: Color?,
    private val webViewState: MutableState<WebView?>,
    private val isDarkTheme: Boolean,
    private val isRefreshingState: MutableState<Boolean>,
    private val loadErrorState: MutableState<String?>,
    private val enableFileUpload: Boolean,
    private val enableFileDownload: Boolean,
    private val downloadJavascriptBridge: Any?,
    private val startUrl: String,
    private val followPageTitle: Boolean,
    private val appTitle: String,
    private val pageTitleState: MutableState<String>,
    private val progressState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val onRequestFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    private val canGoBackState: MutableState<Boolean>,
    private val requestBlobDownload: (WebView, String, String, String) -> Unit,
    private val openExternalLink: (String) -> Unit,
    private val allowedDomains: Set<String>,
    private val openExternalLinksInBrowser: Boolean,
    private val updateDownloadReferer: (String?) -> Unit,
    private val onPageReady: (WebView) -> Unit,
    private val downloadListener: DownloadListener
) : (Context) -> SwipeRefreshLayout {
    /**
     * Each call creates a new layout and WebView pair. The context must be an Activity, because
     * the insets listener casts it to reach the window.
     */
    @Suppress("SetJavaScriptEnabled")
    override operator fun invoke(context: Context): SwipeRefreshLayout {
        val layout = SwipeRefreshLayout(context)
        val newWebView = WebView(context)
        // ── IME (keyboard) handling ──
        // Track IME visibility so we can:
        // 1. Override interchat's compose bar position (important)
        // 2. Save/restore scroll position when keyboard opens/closes
        var imeVisibleBefore = false
        // This variable and imeVisibleBefore live in the listener's closure, so they persist
        // across inset callbacks for this WebView only.
        var savedScrollY = 0

        // The listener is attached to the decor view rather than the WebView, so it sees the whole
        // window's IME insets. It returns the insets unconsumed, which lets child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
            (context as Activity).window.decorView
        ) { _, windowInsets ->
            val visible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
            // The height is in physical pixels and is 0 whenever the keyboard is hidden. The
            // script therefore resets the bar's bottom offset to 0px when the keyboard closes.
            val imeHeight = if (visible) {
                windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            } else 0

            Log.d("XP_IME", "imeVisible=$visible imeHeight=$imeHeight")

            // The script runs on every insets dispatch. It divides by devicePixelRatio to convert
            // to CSS pixels, so 840 px at a ratio of 2.625 becomes a bottom offset of 320px. If no
            // .interchat-compose element exists, it does nothing, and its result is ignored.
            newWebView.evaluateJavascript(
                """
    (function(){
        var el = document.querySelector('.interchat-compose');
	var kbCss = $imeHeight / window.devicePixelRatio;
        if (el) {
            el.style.setProperty(
    'position',
    'fixed',
    'important'
);
el.style.setProperty(
    'bottom',
    kbCss + 'px',
    'important'
);
el.style.setProperty(
    'left',
    '0',
    'important'
);
el.style.setProperty(
    'right',
    '0',
    'important'
);
el.style.setProperty(
    'transform',
    'none',
    'important'
);
        }
    })();
    """.trimIndent(),
                null
            )

            // Save scroll position before keyboard opens
            if (visible && !imeVisibleBefore) {
                // The position is captured only on the hidden-to-visible transition, so repeated
                // inset updates while the keyboard is open don't overwrite it.
                savedScrollY = newWebView.scrollY
            }
            // Restore scroll position after keyboard closes
            if (!visible && imeVisibleBefore) {
                // The scroll is posted so it runs on a later message-queue pass instead of inside
                // the insets callback.
                newWebView.post { newWebView.scrollTo(0, savedScrollY) }
            }
            // The current visibility is remembered so the next callback can detect open and close
            // transitions.
            imeVisibleBefore = visible
            windowInsets
        }

        // Dark background behind the WebView and its container.
        newWebView.setBackgroundColor(android.graphics.Color.rgb(5, 6, 7)) // #050607
        layout.setBackgroundColor(android.graphics.Color.rgb(5, 6, 7)) // #050607
        // The WebView is exposed before it is configured, so onWebViewReady sees default settings
        // and no clients yet.
        webViewState.value = newWebView
        onWebViewReady(newWebView)
        // Refresh indicator colours are only changed when a brand colour is given. Otherwise the
        // layout keeps its defaults.
        layout.isEnabled = enablePullToRefresh
        if (brandColor != null) {
            layout.setColorSchemeColors(brandColor.toArgb())
            layout.setProgressBackgroundColorSchemeColor(
                if (isDarkTheme) {
                    android.graphics.Color.DKGRAY
                } else {
                    android.graphics.Color.WHITE
                }
            )
        }

        // The enablePullToRefresh check inside onRefresh guards against a refresh event even when
        // the layout should be disabled.
        layout.setOnRefreshListener {
            onRefresh(enablePullToRefresh, layout, newWebView, isRefreshingState, loadErrorState)
        }

        layout.addView(
            newWebView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        newWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Zoom control invisibili — l’utente non vede niente
            displayZoomControls = false
            builtInZoomControls = false
            // Enabled only when file upload or download is active
            allowFileAccess = enableFileUpload || enableFileDownload
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            // Reject mixed content so HTTPS pages cannot load HTTP resources
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView instance, not globally.
        cookieManager.setAcceptThirdPartyCookies(newWebView, true)

        // Page scripts can reach the bridge as AndroidBlobDownloader only when downloads are
        // enabled.
        if (enableFileDownload) {
            // System DownloadListener may cover http/https/data; blob: still needs JS Bridge.
            newWebView.addJavascriptInterface(
                downloadJavascriptBridge,
                "AndroidBlobDownloader"
            )
        }

        // The chrome client gets the layout and the refreshing and loading states, so it can drive
        // progress and spinner updates.
        newWebView.webChromeClient = AppChromeClient(
            followPageTitle = followPageTitle,
            appTitle = appTitle,
            pageTitleState = pageTitleState,
            swipeRefreshLayout = layout,
            progressState = progressState,
            isLoadingState = isLoadingState,
            isRefreshingState = isRefreshingState,
            onRequestFileChooser = onRequestFileChooser
        )

        // The web client shares loadErrorState and isRefreshingState with onRefresh, and
        // canGoBackState with SwipeRefreshUpdater.
        newWebView.webViewClient = AppWebViewClient(
            canGoBackState = canGoBackState,
            enableFileDownload = enableFileDownload,
            requestBlobDownload = requestBlobDownload,
            context = context,
            openExternalLink = openExternalLink,
            allowedDomains = allowedDomains,
            openExternalLinksInBrowser = openExternalLinksInBrowser,
            updateDownloadReferer = updateDownloadReferer,
            swipeRefreshLayout = layout,
            onPageReady = onPageReady,
            isLoadingState = isLoadingState,
            isRefreshingState = isRefreshingState,
            loadErrorState = loadErrorState
        )

        newWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            onDownloadStart(updateDownloadReferer, newWebView, enableFileDownload, requestBlobDownload, downloadListener, openExternalLink, url, userAgent, contentDisposition, mimeType, contentLength)
        }

        // The URL is loaded last, so the first navigation already goes through the configured
        // clients and listeners.
        newWebView.loadUrl(startUrl)
        return layout
    }

    /**
     * When pull-to-refresh is disabled, both the Compose flag and the layout spinner are reset so
     * they can't stay stuck. Otherwise it clears the error and reloads, like ReloadWebViewAction,
     * and also marks refreshing as true.
     */
    private fun onRefresh(enablePullToRefresh: Boolean, layout: SwipeRefreshLayout, targetWebView: WebView, isRefreshingState: MutableState<Boolean>, loadErrorState: MutableState<String?>) {
        if (!enablePullToRefresh) {
            isRefreshingState.value = false
            layout.isRefreshing = false
            return
        }
        loadErrorState.value = null
        isRefreshingState.value = true
        targetWebView.reload()
    }

    private fun onDownloadStart(
        updateDownloadReferer: (String?) -> Unit,
        webView: WebView,
        enableFileDownload: Boolean,
        requestBlobDownload: (WebView, String, String, String) -> Unit,
        downloadListener: DownloadListener,
        openExternalLink: (String) -> Unit,
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // The current page URL is used as the download referer, falling back to the original URL.
        // A null value is passed through as is.
        val refererStr = webView.url ?: webView.originalUrl
        updateDownloadReferer(refererStr)
        // A URL starting with "blob:" goes to the JavaScript-based blob downloader, any other URL
        // goes to the system listener, and with downloads disabled the URL is opened externally.
        if (enableFileDownload) {
            if (url!!.startsWith("blob:", ignoreCase = true)) {
                requestBlobDownload(webView, url, contentDisposition!!, mimeType!!)
            } else {
                downloadListener.onDownloadStart(
                    url,
                    userAgent,
                    contentDisposition,
                    mimeType,
                    0L,
                )
            }
        } else {
            openExternalLink(url!!)
        }
    }
}
