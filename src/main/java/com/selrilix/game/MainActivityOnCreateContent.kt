/*
 * Builds the activity's root UI: a full-screen surface in the theme background colour that hosts
 * WebToAppScreen, fed with the fixed values in WebToAppConfig. Activity state flows in through
 * callbacks: the screen hands back its WebView, each download referer, download requests, finish
 * and external-link actions, and once a page is ready the activity delivers its pending auth
 * callback. A file chooser request gets null at once, and the lambda returns false.
 */
package com.selrilix.game

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Composable functions use PascalCase names, so the lint rule for function naming is silenced
 * here.
 */
@Suppress("FunctionName")
@Composable
internal fun MainActivityOnCreateContent(
    activity: MainActivity
) {
    // Filling the whole screen means any area the web content leaves uncovered shows the theme
    // background colour.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        WebToAppScreen(
            appTitle = WebToAppConfig.appTitle,
            startUrl = WebToAppConfig.websiteUrl,
            themeColor = WebToAppConfig.themeColor,
            statusBarColor = WebToAppConfig.statusBarColor,
            showTitleBar = WebToAppConfig.showTitleBar,
            followPageTitle = WebToAppConfig.followPageTitle,
            enablePullToRefresh = WebToAppConfig.enablePullToRefresh,
            enableFileUpload = WebToAppConfig.enableFileUpload,
            enableFileDownload = WebToAppConfig.enableFileDownload,
            openExternalLinksInBrowser = WebToAppConfig.openExternalLinksInBrowser,
            allowedDomains = WebToAppConfig.allowedDomains,
            onRequestFileChooser = { callback, params ->
                callback.onReceiveValue(null)
                false
            },
            onRequestFinish = activity::finish,
            updateDownloadReferer = { value -> activity.lastDownloadReferer = value },
            openExternalLink = activity::openExternalLink,
            downloadListener = { url, userAgent, contentDisposition, mimeType, contentLength ->
                activity.handleDownload(
                    url, userAgent, contentDisposition, mimeType, contentLength
                )
            },
            requestBlobDownload = activity::requestBlobDownload,
            downloadJavascriptBridge = activity.blobDownloadBridge,
            onWebViewReady = { webView -> activity.activeWebView = webView },
            onPageReady = { activity.deliverPendingAuthCallback() }
        )
    }
}
