/*
 * Robolectric tests of how the page screen reacts to WebView events. They call the client
 * callbacks directly and read the Compose semantics tree. They cover the progress bar, the
 * main-frame error overlay with retry, back navigation, link routing by host and scheme, allowed
 * domains, pull to refresh and the title bar. Options that are off by default are switched on with
 * showScreen, and the WebView is looked up again after it.
 */
package com.selrilix.game

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {

    /**
     * Reads the current value of the first progress-bar node, a fraction of 1, or null when no
     * progress bar is composed.
     */
    private fun MainActivity.progressShown(): Float? = semanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        ?.current

    @Test
    fun progressBarFollowsTheLoadUntilThePageFinishes() {
        val activity = launch()
        val webView = activity.webView()
        shadowOf(webView).webViewClient.onPageStarted(webView, START_URL, null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 45)
        idle()
        // A progress of 45 from onProgressChanged shows as 0.45.
        assertEquals(0.45f, activity.progressShown())

        shadowOf(webView).webViewClient.onPageFinished(webView, START_URL)
        idle()
        // After onPageFinished, no progress bar node remains.
        assertNull(activity.progressShown())
    }

    @Test
    fun mainFrameErrorShowsOverlayThatRetryReloads() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // A failed sub-resource is ignored, so no overlay appears.
        client.onReceivedError(webView, request("file:///android_asset/logo.png", forMainFrame = false), error("net::ERR_FILE_NOT_FOUND"))
        idle()
        assertFalse(activity.texts().contains("Retry"))

        client.onReceivedError(webView, request(START_URL), error("net::ERR_NAME_NOT_RESOLVED"))
        idle()
        assertTrue(activity.texts().containsAll(listOf("net::ERR_NAME_NOT_RESOLVED", "Retry")))

        // Retry must hide the overlay and call reload exactly once.
        activity.click("Retry")
        assertFalse(activity.texts().contains("Retry"))
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backStepsThroughPageHistoryThenFinishes() {
        val activity = launch()
        val webView = activity.webView()
        // With history available, back steps back in the WebView instead of finishing.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Without history, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherHostsAndSchemesOpenOutsideWhileTheCurrentHostStays() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // A foreign https host and a mailto link must both return true and open as ACTION_VIEW
        // with the same URL.
        for (url in listOf("https://example.org/x", "mailto:team@selrilix.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // Loading a page on that host makes it the current host, so a link to another path there
        // returns false and starts nothing.
        webView.loadUrl("https://selrilix.example/home")
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://selrilix.example/chat")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun allowedDomainCoversItsSubdomainsButNotLookalikes() {
        val activity = launch()
        activity.showScreen(allowedDomains = setOf("selrilix.example"))
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://selrilix.example/a")))
        // Host comparison ignores case, so a mixed-case subdomain still stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://cdn.Selrilix.example/a")))
        // A host that only ends in the same letters, without a dot before the domain, is sent out.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notselrilix.example/a")))
    }

    @Test
    fun pullToRefreshReloadsAndStopsSpinningWhenThePageFinishes() {
        val activity = launch()
        // Pull to refresh is off by default, so the layout is disabled.
        assertFalse((activity.webView().parent as SwipeRefreshLayout).isEnabled)

        activity.showScreen(enablePullToRefresh = true)
        val webView = activity.webView()
        val layout = webView.parent as SwipeRefreshLayout
        assertTrue(layout.isEnabled)

        // Fires the layout's refresh listener directly, as a pull would, reading it by reflection
        // from the private mListener field.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The spinner stays on until the page finishes.
        assertTrue(layout.isRefreshing)

        shadowOf(webView).webViewClient.onPageFinished(webView, START_URL)
        idle()
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun titleBarShowsAppTitleThenThePagesNonBlankTitle() {
        val activity = launch()
        // The title bar is hidden by default, so the app title text is absent.
        assertFalse(activity.texts().contains("SelriLix"))

        activity.showScreen(showTitleBar = true, followPageTitle = true)
        assertTrue(activity.texts().contains("SelriLix"))

        val webView = activity.webView()
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Chat")
        idle()
        // A blank title is ignored, so Chat remains and the app title stays replaced.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, " ")
        idle()
        assertTrue(activity.texts().contains("Chat"))
        assertFalse(activity.texts().contains("SelriLix"))
    }
}
