/*
 * Robolectric tests of MainActivity's download paths, run against a local HttpServer and an
 * in-memory media provider. Plain URLs are fetched with the page's cookie, user agent and referer,
 * then written into a new Downloads row. Blob URLs go through a script that makes the page send
 * base64 chunks to the AndroidBlobDownloader bridge. Results appear as toasts, so awaitToast polls
 * for one. With the shipped settings, downloads are handed to another app and the bridge is
 * absent; the other tests turn downloads on through showScreen.
 */
package com.selrilix.game

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {

    /**
     * The server handler fills this with the three headers of the last request; a missing header
     * is stored as null.
     */
    private val requestHeaders = mutableMapOf<String, String?>()
    /**
     * Port 0 lets the system pick a free port. The real port is read after start to build baseUrl.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var baseUrl: String
    private lateinit var mediaStore: MediaStoreProvider
    private lateinit var activity: MainActivity

    @Before
    fun startServerAndApp() {
        // Only this path is served. Any other path, such as the missing file, gets the server's
        // 404.
        server.createContext("/files/report") { exchange ->
            for (name in listOf("Cookie", "User-Agent", "Referer")) {
                requestHeaders[name] = exchange.requestHeaders.getFirst(name)
            }
            val body = "%PDF report".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        // Registered under the media authority before launch, so the activity's content resolver
        // reaches this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        activity = launch()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * The row that the app inserts next gets this stream for its bytes.
     */
    private fun nextRowOutput(): ByteArrayOutputStream {
        val output = ByteArrayOutputStream()
        // Predicts the next row id as row count plus one. This matches the provider's sequential
        // ids only while no row has been removed. For example, with one row already inserted, the
        // stream is bound to row 2.
        val uri = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${mediaStore.rows.size + 1}")
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { output }
        return output
    }

    private fun awaitToast(): String? {
        // Runs up to 500 rounds of idle plus a 10 ms sleep, about five seconds in all, to give the
        // fetch time to finish and show its toast.
        repeat(500) {
            idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun asShippedDownloadsOpenOutsideAndNoBridgeIsExposed() {
        val webView = activity.webView()
        for (url in listOf("$baseUrl/files/report", "blob:file:///6f1c")) {
            // With downloads off, both a plain URL and a blob URL must open as ACTION_VIEW with
            // the same URL.
            shadowOf(webView).downloadListener.onDownloadStart(url, "SelriLixTest", "", "application/pdf", 11L)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        assertNull(shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader"))
    }

    @Test
    fun fileIsFetchedAsThePageAndSavedUnderAFreeName() {
        // A row named report.pdf already in Download/ forces the app to choose the next free name,
        // report (1).pdf, which lands in row 2.
        mediaStore.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, "report.pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/")
        })
        activity.showScreen(enableFileDownload = true)
        // Set on the server's own URL, so the fetch must send it back as the Cookie header.
        CookieManager.getInstance().setCookie(baseUrl, "session=abc")
        val output = nextRowOutput()

        val webView = activity.webView()
        shadowOf(webView).downloadListener.onDownloadStart(
            "$baseUrl/files/report", "SelriLixTest", "attachment; filename=\"report.pdf\"", "application/pdf", 11L
        )

        assertEquals("report (1).pdf salvo em Downloads", awaitToast())
        // The user agent comes from onDownloadStart, and the referer is START_URL, the page loaded
        // at launch.
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "SelriLixTest", "Referer" to START_URL), requestHeaders)
        val saved = mediaStore.rows.getValue(2)
        assertEquals("report (1).pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download/", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("application/pdf", saved.getAsString(MediaStore.Downloads.MIME_TYPE))
        // IS_PENDING at 0 means the row is published, not left pending.
        assertEquals(0, saved.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertEquals("%PDF report", output.toString())
    }

    @Test
    fun missingFileShowsTheStatusAndLeavesNoEntry() {
        activity.showScreen(enableFileDownload = true)
        val webView = activity.webView()
        // There is no content disposition and the content length is 0; the server answers 404 for
        // this path.
        shadowOf(webView).downloadListener.onDownloadStart("$baseUrl/files/missing.pdf", "SelriLixTest", "", "application/pdf", 0L)

        assertEquals("Download failed: HTTP 404", awaitToast())
        // A failed fetch leaves no row behind in the provider.
        assertTrue(mediaStore.rows.isEmpty())
    }

    @Test
    fun blobIsFetchedByThePageAndSavedFromItsChunks() {
        activity.showScreen(enableFileDownload = true)
        val output = nextRowOutput()
        val webView = activity.webView()
        shadowOf(webView).downloadListener.onDownloadStart(
            "blob:file:///6f1c", "SelriLixTest", "attachment; filename=\"notes.txt\"", "text/plain", 0L
        )

        // The started script must carry the URL, the file name and the MIME type, each in
        // JSON-quoted form.
        val script = shadowOf(webView).lastEvaluatedJavascript
        for (value in listOf("blob:file:///6f1c", "notes.txt", "text/plain")) {
            assertTrue(script.contains(JSONObject.quote(value)))
        }
        // The script's id has the form blob_ followed by digits. The bridge calls below reuse it
        // as the page would.
        val downloadId = Regex("blob_\\d+").find(script)!!.value
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader") as MainActivity.BlobDownloadBridge
        val base64 = Base64.encodeToString("notes from the page".toByteArray(), Base64.NO_WRAP)
        bridge.startDownload(downloadId, "notes.txt", "text/plain")
        // The base64 text is split at character 10 so it arrives as two chunks. True on the last
        // chunk marks the end and triggers the save.
        bridge.appendChunk(downloadId, base64.substring(0, 10), false)
        bridge.appendChunk(downloadId, base64.substring(10), true)

        assertEquals("notes.txt salvo em Downloads", awaitToast())
        assertEquals("notes.txt", mediaStore.rows.getValue(1).getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("notes from the page", output.toString())
    }

    @Test
    fun blobChunksAfterAnErrorOrWithoutAStartAreDropped() {
        activity.showScreen(enableFileDownload = true)
        val webView = activity.webView()
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader") as MainActivity.BlobDownloadBridge

        // A chunk for an id that was never started must be ignored, even when it is marked as
        // last.
        bridge.appendChunk("blob_never_started", "aGk=", true)
        bridge.startDownload("blob_1", "notes.txt", "text/plain")
        bridge.reportError("blob_1", "HTTP 404")
        assertEquals("Blob download failed: HTTP 404", awaitToast())

        // After reportError the id is dropped, so this final chunk writes nothing and raises no
        // second toast.
        bridge.appendChunk("blob_1", "aGk=", true)
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(mediaStore.rows.isEmpty())
    }

    @Test
    fun downloadManagerCompletionShowsSavedOrFailed() {
        // The shadowed DownloadManager records the request. The test then sets its status and
        // sends the completion broadcast that the system would send.
        val manager = activity.getSystemService(DownloadManager::class.java)
        fun complete(status: Int): String? {
            val id = manager.enqueue(DownloadManager.Request(Uri.parse("$baseUrl/files/report")))
            shadowOf(shadowOf(manager).getRequest(id)).status = status
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
            return ShadowToast.getTextOfLatestToast()
        }

        assertEquals("arquivo salvo em Downloads", complete(DownloadManager.STATUS_SUCCESSFUL))
        assertEquals("Download failed: code 0", complete(DownloadManager.STATUS_FAILED))
    }
}
