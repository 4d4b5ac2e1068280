/*
 * Checks the plain launcher start. The WebView must sit inside a SwipeRefreshLayout and load the
 * bundled index.html, the status bar must use the dark colour, and the asset file itself must
 * carry the app title.
 */
package com.selrilix.game

import android.graphics.Color
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherStartLoadsTheBundledPageUnderADarkStatusBar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val webView = activity.webView()
        assertTrue(webView.parent is SwipeRefreshLayout)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.parseColor("#0B0D10"), activity.window.statusBarColor)
        // Read straight from the assets, which proves the loaded page is packaged with the app.
        val page = activity.assets.open("index.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains("<title>SelriLix</title>"))
    }
}
