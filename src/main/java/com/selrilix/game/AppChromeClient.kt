/*
 * Routes WebView chrome callbacks into the Compose state the screen reads. Progress reports update
 * the progress value and, once complete, clear the loading and refreshing flags and the
 * SwipeRefreshLayout spinner. A received title replaces the shown one only while title following
 * is on. File chooser requests pass straight to the supplied lambda, whose Boolean becomes the
 * WebView's answer.
 */
package com.selrilix.game

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Mirrors the page's progress and title into Compose state and hands file chooser requests on.
 */
class AppChromeClient(
    private val followPageTitle: Boolean,
    appTitle: String,
    private val pageTitleState: MutableState<String>,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val progressState: MutableState<Int>,
    private val isLoadingState: MutableState<Boolean>,
    private val isRefreshingState: MutableState<Boolean>,
    private val onRequestFileChooser: (ValueCallback<Array<Uri>>, FileChooserParams) -> Boolean
) : WebChromeClient() {

    /**
     * At 100 the page counts as loaded, so the progress bar and the refresh spinner go away.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Stored on every call, 100 included, so the state always holds the latest value the
        // WebView reported.
        progressState.value = newProgress
        if (newProgress >= 100) {
            isLoadingState.value = false
            isRefreshingState.value = false
            // The layout keeps its own refreshing flag apart from the Compose one, so both must be
            // cleared or the spinner keeps turning.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * A blank title keeps the one shown before.
     */
    override fun onReceivedTitle(view: WebView, title: String?) {
        if (followPageTitle && !title.isNullOrBlank()) {
            // Trimmed, so a title of "  Chat " shows as "Chat".
            pageTitleState.value = title.trim()
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The lambda takes over filePathCallback. A true result tells the WebView that the
        // callback will be answered.
        return onRequestFileChooser(filePathCallback, fileChooserParams)
    }
}
