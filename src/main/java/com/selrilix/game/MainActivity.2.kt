package com.selrilix.game

import android.content.Context
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

@Composable
internal fun WebToAppScreen(
    appTitle: String,
    startUrl: String,
    themeColor: String,
    statusBarColor: String,
    showTitleBar: Boolean,
    followPageTitle: Boolean,
    enablePullToRefresh: Boolean,
    enableFileUpload: Boolean,
    enableFileDownload: Boolean,
    openExternalLinksInBrowser: Boolean,
    allowedDomains: Set<String>,
    onRequestFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onRequestFinish: () -> Unit,
    updateDownloadReferer: (String) -> Unit,
    openExternalLink: (String) -> Unit,
    downloadListener: DownloadListener,
    requestBlobDownload: (WebView, String, String, String) -> Unit,
    downloadJavascriptBridge: Any,
    onWebViewReady: (WebView) -> Unit = {},
    onPageReady: (WebView) -> Unit = {}
) {
    val pageTitle = remember { mutableStateOf(appTitle) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Holds 0..100 as reported by the chrome client. It is reset to 0 on page start and set to 100
    // on finish.
    val progress = remember { mutableStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isDarkTheme = isSystemInDarkTheme()
    val parsedThemeColor = remember(themeColor) {
        parseThemeColor(themeColor)
    }
    // The status bar color falls back to the theme color, so this is null only when neither string
    // parses.
    val parsedStatusBarColor = remember(statusBarColor, themeColor) {
        parseThemeColor(statusBarColor) ?: parseThemeColor(themeColor)
    }
    val dynamicFillColor = parsedStatusBarColor ?: parsedThemeColor
    // Content color is only derived when a theme color is configured; it follows the bar fill's luminance
    val dynamicTopBarContentColor = parsedThemeColor?.let { themeColorValue ->
        val luminanceSource = dynamicFillColor ?: themeColorValue
        // Bars above half luminance get black text, and darker ones get white. A white fill has
        // luminance 1.0, so its text is black. Pure blue has about 0.07, so its text is white.
        if (ColorUtils.calculateLuminance(luminanceSource.toArgb()) > 0.5) Color.Black else Color.White
    }
    val contentColor = dynamicTopBarContentColor ?: MaterialTheme.colorScheme.onSurface
    // This becomes true only after the AndroidView factory has run.
    val hasWebViewBridge = webViewRef.value != null

    // Back is only intercepted once the factory has stored the WebView. It steps back through page
    // history first and asks to finish only when there is no history left.
    BackHandler(enabled = hasWebViewBridge) {
        val view = webViewRef.value
        if (view != null && view.canGoBack()) {
            view.goBack()
            syncCanGoBack(canGoBack, view)
        } else {
            onRequestFinish()
        }
    }

    // Zero content insets stop the Scaffold from padding its body for system bars. The title bar
    // takes the status bar inset itself through its own windowInsets.
    val scaffoldInsets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        topBar = {
            if (showTitleBar) {
                CenterAlignedTopAppBar(
                    title = {
                        Text(text = if (followPageTitle) pageTitle.value else appTitle)
                    },
                    windowInsets = WindowInsets.statusBars,
                    colors = dynamicFillColor
                        ?.let { fillColor ->
                            TopAppBarDefaults.centerAlignedTopAppBarColors(
                                containerColor = fillColor,
                                titleContentColor = contentColor
                            )
                        } ?: TopAppBarDefaults.centerAlignedTopAppBarColors()
                )
            }
        }
        , contentWindowInsets = scaffoldInsets
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Without a title bar, paint the status bar area in the configured color
            if (!showTitleBar && parsedStatusBarColor != null) {
                // The Spacer is only drawn without a title bar and when a status bar color parsed.
                // Its height equals the status bar inset.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(parsedStatusBarColor)
                        .align(Alignment.TopCenter)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                AndroidView(
                    factory = { context: Context ->
                        val swipeRefreshLayout = SwipeRefreshLayout(context)
                        val webView = WebView(context).apply {
                                // Runs before the background, scrollbar, defaults, clients and
                                // download listener below are applied.
                                onWebViewReady(this)
                                // A white background shows behind the page until it paints,
                                // whatever the system theme.
                                setBackgroundColor(Color.White.toArgb())
                                if (enablePullToRefresh) {
                                    // Pull-to-refresh is only armed at the very top of the page
                                    // and not during a refresh, so dragging down inside a scrolled
                                    // page scrolls it instead.
                                    setOnScrollChangeListener { _, _, scrollY, _, _ ->
                                        swipeRefreshLayout.isEnabled = scrollY == 0 && !isRefreshing.value
                                    }
                                }
                                applyThickerScrollbar(this, thumbColor = parsedThemeColor, isDarkTheme = isDarkTheme)
                                applyWebViewSafeDefaults(
                                    webView = this,
                                    appTitle = appTitle,
                                    enableFileUpload = enableFileUpload,
                                    enableFileDownload = enableFileDownload,
                                    onDownloadBridgeReady = downloadJavascriptBridge
                                )
                                // A new navigation hides any error overlay and restarts progress
                                // from 0.
                                webViewClient = CustomWebViewClient(
                                    onPageStarted = {
                                        loadError.value = null
                                        isLoading.value = true
                                        progress.value = 0
                                        onPageReady(this)
                                        syncCanGoBack(canGoBack, this)
                                    },
                                    onPageFinished = {
                                        isLoading.value = false
                                        progress.value = 100
                                        isRefreshing.value = false
                                        swipeRefreshLayout.isRefreshing = false
                                        adjustFormHeight(this)
                                        syncCanGoBack(canGoBack, this)
                                    },
                                    onMainFrameError = { description ->
                                        isLoading.value = false
                                        isRefreshing.value = false
                                        swipeRefreshLayout.isRefreshing = false
                                        loadError.value = description
                                    },
                                    onOpenExternalLink = { url -> openExternalLink(url) },
                                    allowedDomains = allowedDomains,
                                    openExternalLinksInBrowser = openExternalLinksInBrowser
                                )
                                webChromeClient = CustomWebChromeClient(
                                    onPageTitleChanged = { title ->
                                        val normalizedTitle = title.trim()
                                        if (normalizedTitle.isNotEmpty() && hasUserFacingTitle(normalizedTitle)) {
                                            pageTitle.value = normalizedTitle
                                        }
                                    },
                                    onProgress = { loadingProgress ->
                                        progress.value = loadingProgress
                                    },
                                    onRequestFileChooser = onRequestFileChooser
                                )
                                setDownloadListener(
                                    DownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
                                    if (!enableFileDownload) {
                                        // With downloads disabled, download requests are silently
                                        // ignored.
                                        return@DownloadListener
                                    }
                                    // Blob URLs only resolve inside the page that created them, so
                                    // they go to requestBlobDownload together with the WebView
                                    // instead of to downloadListener.
                                    if (downloadUrl.startsWith("blob:", ignoreCase = true)) {
                                        requestBlobDownload(this, downloadUrl, contentDisposition, mimeType)
                                    } else {
                                        // The referer is recorded before the download is handed
                                        // off, falling back to startUrl when it cannot be resolved
                                        // from the WebView.
                                        updateDownloadReferer(
                                            resolveDownloadReferer(
                                                webView = this,
                                                fallbackStartUrl = startUrl
                                            )
                                        )
                                        // The content length is always passed as -1, and the
                                        // length the WebView reported is dropped.
                                        downloadListener.onDownloadStart(
                                            downloadUrl,
                                            userAgent,
                                            contentDisposition,
                                            mimeType,
                                            -1L
                                        )
                                    }
                                })
                                // Loading happens last, after the clients and listeners are
                                // attached, so the first page's callbacks reach them.
                                loadUrl(startUrl)
                            }
                        swipeRefreshLayout.addView(webView)
                        swipeRefreshLayout.isEnabled = enablePullToRefresh
                        swipeRefreshLayout.setOnRefreshListener {
                            // Set before reload so the scroll listener keeps the layout disabled
                            // until the page finishes.
                            isRefreshing.value = true
                            webView.reload()
                        }
                        webViewRef.value = webView
                        swipeRefreshLayout
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { swipeRefreshLayout: SwipeRefreshLayout ->
                        val view = swipeRefreshLayout.getChildAt(0) as WebView
                        webViewRef.value = view
                        syncCanGoBack(canGoBack, view)

                        if (enablePullToRefresh) {
                            // The listener is reapplied on every update so that turning
                            // enablePullToRefresh on after creation takes effect.
                            view.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                                swipeRefreshLayout.isEnabled = scrollY == 0 && !isRefreshing.value
                            }
                        } else {
                            // Turning pull-to-refresh off also clears any spinner and refresh
                            // state still showing.
                            view.setOnScrollChangeListener(null)
                            swipeRefreshLayout.isEnabled = false
                            swipeRefreshLayout.isRefreshing = false
                            isRefreshing.value = false
                        }
                    }
                )

                if (isLoading.value) {
                    // Progress is clamped to 0..100 and scaled to a fraction, so 45 becomes 0.45f
                    // and 130 becomes 1f.
                    val progressValue = progress.value.coerceIn(0, 100) / 100f
                    val progressColor = parsedThemeColor ?: MaterialTheme.colorScheme.primary
                    LinearProgressIndicator(
                        progress = progressValue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                        color = progressColor
                    )
                }

                val errorMessage = loadError.value
                if (errorMessage != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = errorMessage, style = MaterialTheme.typography.bodyMedium)
                        TextButton(
                            onClick = remember {
                                {
                                    // Clearing the error hides the overlay immediately. If the
                                    // WebView is not set yet, nothing reloads.
                                    loadError.value = null
                                    webViewRef.value?.reload()
                                }
                            }
                        ) {
                            Text("Retry")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null view counts as having no history.
 */
private fun syncCanGoBack(canGoBack: MutableState<Boolean>, view: WebView?) {
    canGoBack.value = view?.canGoBack() == true
}

/**
 * A blank string gives null without attempting a parse. Strings that parseColor rejects, such as
 * "not-a-color", also give null rather than throwing. Accepted forms include "#RRGGBB" and
 * "#AARRGGBB".
 */
private fun parseThemeColor(rawColor: String): Color? {
    if (rawColor.isBlank()) {
        return null
    }
    return runCatching {
        Color(android.graphics.Color.parseColor(rawColor))
    }.getOrNull()
}
