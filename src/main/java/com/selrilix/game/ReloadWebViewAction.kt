package com.selrilix.game

import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Clears any previous load error and reloads the WebView, if there is one.
 */
class ReloadWebViewAction(
    private val loadErrorState: MutableState<String?>,
    private val webViewState: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        reloadWebView()
    }

    fun reloadWebView() {
        // The error is cleared even when no WebView exists yet, in which case nothing reloads.
        loadErrorState.value = null
        webViewState.value?.reload()
    }
}
