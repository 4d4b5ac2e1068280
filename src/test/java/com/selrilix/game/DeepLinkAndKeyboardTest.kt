/*
 * Robolectric tests of how MainActivity hands an auth callback link to the page and how it reacts
 * to the soft keyboard. Links arrive either at launch or through newIntent. Delivery is checked by
 * reading the last script the WebView evaluated, and finishPage simulates a finished page so that
 * a held callback is released. The keyboard test dispatches synthetic IME insets to the decor
 * view, then reads the resulting script and scroll position.
 */
package com.selrilix.game

import android.content.Intent
import android.net.Uri
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkAndKeyboardTest {

    /**
     * Only this exact form counts as a callback. The near misses tried later differ in trailing
     * slash, letter case, path or scheme.
     */
    private val callback = "selrilix://auth/callback?code=abc"

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Calls the client's onPageFinished directly, as the WebView would, and returns the script
     * that ran last, or null if none ran.
     */
    private fun MainActivity.finishPage(): String? {
        val webView = webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, START_URL)
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun assertDelivers(script: String?, url: String) {
        // The global assignment and the event's detail must both carry the URL in JSON-quoted
        // form. The expected text includes the injected script's exact newlines and indentation,
        // so reformatting that script breaks these checks.
        assertTrue(script!!.contains("window.__XP_OAUTH_CALLBACK__ =\n        ${JSONObject.quote(url)};"))
        assertTrue(script.contains("'selrilix-oauth-callback',\n            {\n                detail: ${JSONObject.quote(url)},"))
    }

    @Test
    fun callbackAtLaunchReachesThePageOnceItHasLoaded() {
        val activity = launch(link(callback))
        // Before the page finishes, no script mentioning oauth may have run, so the callback must
        // still be held.
        assertFalse(shadowOf(activity.webView()).lastEvaluatedJavascript.orEmpty().contains("oauth"))

        assertDelivers(activity.finishPage(), callback)

        // A marker is evaluated and the page then finishes again. Seeing the marker as the last
        // script shows the second finish sent nothing, so the callback is delivered only once.
        activity.webView().evaluateJavascript("marker", null)
        assertEquals("marker", activity.finishPage())
    }

    @Test
    fun callbackWhileRunningReachesTheCurrentPageAtOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().finishPage()

        controller.newIntent(link(callback))
        idle()
        assertDelivers(shadowOf(controller.get().webView()).lastEvaluatedJavascript, callback)
    }

    @Test
    fun otherLinksAreIgnoredAndKeepThePendingCallback() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, link(callback)).setup()
        idle()
        // Each near miss must leave the held callback untouched, so it still arrives after the
        // page finishes.
        for (url in listOf("selrilix://auth/callback/", "selrilix://auth/Callback", "selrilix://login/callback", "https://auth/callback")) {
            controller.newIntent(link(url))
            idle()
            assertFalse(shadowOf(controller.get().webView()).lastEvaluatedJavascript.orEmpty().contains("oauth"))
        }

        assertDelivers(controller.get().finishPage(), callback)
    }

    @Test
    fun chatBarFollowsTheKeyboardAndScrollComesBack() {
        val activity = launch()
        val webView = activity.webView()
        // Builds insets that have only an IME bottom inset of the given pixel height and the given
        // visibility, then idles so the activity reacts.
        fun keyboard(visible: Boolean, height: Int) {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsetsCompat.Type.ime(), visible)
                .build()
            ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
            idle()
        }

        webView.scrollTo(0, 300)
        keyboard(visible = true, height = 840)
        val opened = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(opened.contains("document.querySelector('.interchat-compose')"))
        // The script divides the pixel height by devicePixelRatio, so the page receives the
        // keyboard height in CSS pixels.
        assertTrue(opened.contains("var kbCss = 840 / window.devicePixelRatio;"))

        webView.scrollTo(0, 0)
        keyboard(visible = false, height = 0)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("var kbCss = 0 / window.devicePixelRatio;"))
        // Closing the keyboard restores the 300 scroll offset held before it opened, even though
        // the test scrolled to 0 in between.
        assertEquals(300, webView.scrollY)
    }
}
