package com.selrilix.game

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets posted work and Compose frames run on the main looper.
 */
fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

fun Activity.webView(): WebView = findView(window.decorView) { it is WebView } as WebView

fun Activity.semanticsNodes(): List<SemanticsNode> {
    val root = findView(window.decorView) { it is ViewRootForTest } as ViewRootForTest
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.rootSemanticsNode)
    return nodes
}

fun Activity.texts(): List<String> = semanticsNodes().flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
}

fun Activity.click(text: String) {
    val node = semanticsNodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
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
