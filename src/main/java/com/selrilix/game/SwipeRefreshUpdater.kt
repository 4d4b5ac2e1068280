package com.selrilix.game

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Lambda callback for SwipeRefreshLayout state updates.
 * Applies the pull-to-refresh state to the layout and syncs back-navigation capability into Compose state.
 */
class SwipeRefreshUpdater(
    private val enablePullToRefresh: Boolean,
    private val isRefreshingState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>,
    private val canGoBackState: MutableState<Boolean>
) : (SwipeRefreshLayout) -> Unit {
    override fun invoke(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.isEnabled = enablePullToRefresh
        // The spinner shows only while pull-to-refresh is enabled; a true refreshing state is
        // ignored otherwise.
        swipeRefreshLayout.isRefreshing = enablePullToRefresh && isRefreshingState.value
        // Back-navigation state is synced from the current WebView on every update, even when that
        // WebView is null.
        syncCanGoBack(canGoBackState, webViewState.value)
    }
}
