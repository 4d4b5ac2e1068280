/*
 * Shared helpers for the Robolectric tests. They launch MainActivity, recompose its screen with
 * chosen options, drain the main looper, find the WebView and Compose semantics nodes in the view
 * tree, and build WebResourceRequest and WebResourceError objects to feed the WebView clients.
 * Tests pair each state change with idle, so composition and posted work have run before they
 * assert.
 */
package com.selrilix.game

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selrilix.game.ui.theme.GameTheme
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The bundled page MainActivity loads at launch; LaunchTest checks that the WebView loads exactly
 * this URL.
 */
const val START_URL = "file:///android_asset/index.html"

/**
 * Starts MainActivity as the launcher does, or as a link with the given intent does.
 */
fun launch(intent: Intent? = null): MainActivity {
    // setup drives the lifecycle to a resumed, visible activity. A null intent gives a launcher
    // start.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return activity
}

/**
 * Composes WebToAppScreen in the activity, joined as MainActivityOnCreateContent joins it, with
 * switches that WebToAppConfig keeps off turned on.
 */
fun MainActivity.showScreen(
    enablePullToRefresh: Boolean = false,
    showTitleBar: Boolean = false,
    followPageTitle: Boolean = false,
    enableFileDownload: Boolean = false,
    allowedDomains: Set<String> = WebToAppConfig.allowedDomains
) {
    val activity = this
    // Calling setContent again replaces the activity's composition, so the tests see the screen
    // built here.
    setContent {
        GameTheme {
            // Arguments not in the parameter list come from WebToAppConfig. The file chooser
            // answers null and returns false. The remaining callbacks point at the activity's own
            // members, so downloads, links, the referer and the auth callback reach the same code
            // as in the app.
            WebToAppScreen(
                appTitle = WebToAppConfig.appTitle,
                startUrl = WebToAppConfig.websiteUrl,
                themeColor = WebToAppConfig.themeColor,
                statusBarColor = WebToAppConfig.statusBarColor,
                showTitleBar = showTitleBar,
                followPageTitle = followPageTitle,
                enablePullToRefresh = enablePullToRefresh,
                enableFileUpload = WebToAppConfig.enableFileUpload,
                enableFileDownload = enableFileDownload,
                openExternalLinksInBrowser = WebToAppConfig.openExternalLinksInBrowser,
                allowedDomains = allowedDomains,
                onRequestFileChooser = { callback, _ ->
                    callback.onReceiveValue(null)
                    false
                },
                onRequestFinish = activity::finish,
                updateDownloadReferer = { value -> activity.lastDownloadReferer = value },
                openExternalLink = activity::openExternalLink,
                downloadListener = { url, userAgent, contentDisposition, mimeType, contentLength ->
                    activity.handleDownload(url, userAgent, contentDisposition, mimeType, contentLength)
                },
                requestBlobDownload = activity::requestBlobDownload,
                downloadJavascriptBridge = activity.blobDownloadBridge,
                onWebViewReady = { webView -> activity.activeWebView = webView },
                onPageReady = { activity.deliverPendingAuthCallback() }
            )
        }
    }
    // Idles once, so the new composition and its WebView exist before the caller looks them up.
    idle()
}

/**
 * Lets posted work and Compose frames run on the main looper. A test calls it after its last change
 * of Compose state: work still pending when Robolectric resets the looper is lost, and later tests
 * in the same run would then see no recomposition.
 */
fun idle() {
    // Advances the looper clock by 100 ms and runs everything due by then, including posts delayed
    // within that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/**
 * Searches depth-first from the decor view. The cast throws when no WebView exists.
 */
fun Activity.webView(): WebView = findView(window.decorView) { it is WebView } as WebView

fun Activity.semanticsNodes(): List<SemanticsNode> {
    // The Compose host view is found as a ViewRootForTest. Nodes are then collected parent first,
    // in child order.
    val root = findView(window.decorView) { it is ViewRootForTest } as ViewRootForTest
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.rootSemanticsNode)
    return nodes
}

/**
 * Flattens every Text entry of every node, so a node with several texts contributes them all.
 */
fun Activity.texts(): List<String> = semanticsNodes().flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
}

fun Activity.click(text: String) {
    // Picks the first node with a text equal to the given one; first throws when there is none.
    val node = semanticsNodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    // Invokes the node's click action directly, then idles so its effects recompose.
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/**
 * A request as the WebView hands it to its client for a followed link or a failed load.
 */
fun request(url: String, forMainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = forMainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(description: String): WebResourceError = object : WebResourceError() {
    // Every error reports ERROR_HOST_LOOKUP; AppWebViewClient reads only the description.
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription(): CharSequence = description
}

/**
 * Returns the first match in pre-order, checking a view before its children, or null when nothing
 * matches.
 */
private fun findView(view: View, matches: (View) -> Boolean): View? {
    if (matches(view)) {
        return view
    }
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            findView(view.getChildAt(index), matches)?.let { return it }
        }
    }
    return null
}
