/*
 * Hosts a web page in a full-screen WebView and connects it to the system: edge-to-edge bars, auth
 * callback deep links, a file chooser with an optional camera capture, and file downloads. On
 * Android 10 and later, ordinary downloads are copied on a background thread into MediaStore.
 * Earlier versions queue them with DownloadManager, whose completion broadcast is matched back to
 * a file name by id. Blob URLs are read inside the page by an injected script, which streams
 * base64 chunks into BlobDownloadBridge until the last chunk triggers a save. On Android 9 and
 * earlier, both kinds of download wait for storage permission in a single pending slot that the
 * permission callback replays. WebToAppScreen builds the Compose scaffold, top bar, progress bar
 * and error overlay around the WebView and shares its state holders with the view factory.
 */
package com.selrilix.game

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.selrilix.game.ui.theme.GameTheme
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Owns every piece of state that outlives a single callback: pending file chooser and camera
 * results, a parked download waiting for permission, an undelivered auth callback, and in-flight
 * DownloadManager and blob downloads.
 */
class MainActivity : ComponentActivity() {

    /**
     * WebView callback for the open file chooser; it must be answered exactly once, with URIs or
     * null, before the WebView will offer another chooser.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI that the camera intent writes its photo to; it is used only when the chooser
     * returns RESULT_OK with no URIs of its own.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Auth callback URL waiting for an active WebView; it is cleared as soon as delivery is
     * posted, so each URL is dispatched at most once.
     */
    private var pendingAuthCallback: String? = null
    /**
     * Only one of this and pendingBlobDownloadRequest is set at a time, because each place that
     * parks a request clears the other before setting its own.
     */
    private var pendingSystemDownload: PendingSystemDownload? = null
    private var pendingBlobDownloadRequest: PendingBlobDownloadRequest? = null
    /**
     * Sent as the Referer header only by the direct HTTP download path; a blank value is treated
     * the same as null.
     */
    internal var lastDownloadReferer: String? = null

    /**
     * Maps DownloadManager ids to the names chosen at enqueue time, so the completion toast can
     * name the file; entries are removed when their completion arrives.
     */
    private val downloadFileNames = mutableMapOf<Long, String>()
    /**
     * Blob downloads in progress, keyed by the id made in requestBlobDownload and filled chunk by
     * chunk through the bridge on its own thread while the main thread may clear it.
     */
    private val blobDownloads = ConcurrentHashMap<String, BlobDownloadBuffer>()
    /**
     * Exposed to page scripts; requestBlobDownload's script looks it up as
     * window.AndroidBlobDownloader and does nothing if it is absent.
     */
    internal val blobDownloadBridge = BlobDownloadBridge()
    /**
     * Target for auth callback delivery; while it is null, a pending callback stays queued.
     */
    internal var activeWebView: WebView? = null
    /**
     * Guards against registering the receiver twice and against unregistering one that was never
     * registered.
     */
    private var downloadReceiverRegistered = false

    /**
     * Receives DownloadManager completions for queued downloads; the broadcast can report either
     * success or failure, so the status is looked up afterwards by id.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }

            // -1 is the sentinel for a missing extra and also covers a null intent, so only real
            // ids reach the status lookup.
            val downloadId = intent
                ?.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1L
                )
                ?: -1L

            if (downloadId != -1L) {
                handleSystemDownloadCompleted(
                    downloadId
                )
            }
        }
    }

    /**
     * Result of the WRITE_EXTERNAL_STORAGE request made by
     * ensureLegacyDownloadPermissionForDownloads. It replays whichever download was parked while
     * the request was pending.
     */
    private val downloadPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pendingDownload = pendingSystemDownload
        // Both slots are read and cleared before branching, so a denial drops the request and a
        // replay that needs permission again starts from empty slots.
        val pendingBlobDownload = pendingBlobDownloadRequest
        pendingSystemDownload = null
        pendingBlobDownloadRequest = null

        if (!granted) {
            Toast.makeText(
                this,
                "Storage permission is required to save downloads",
                Toast.LENGTH_SHORT
            ).show()
            return@registerForActivityResult
        }

        // A system download is replayed first; since the parking code clears the other slot, at
        // most one of the two is non-null here.
        if (pendingDownload != null) {
            handleDownload(
                pendingDownload.url,
                pendingDownload.userAgent,
                pendingDownload.contentDisposition,
                pendingDownload.mimeType,
                pendingDownload.contentLength
            )
            return@registerForActivityResult
        }

        if (pendingBlobDownload != null) {
            requestBlobDownload(
                pendingBlobDownload.webView,
                pendingBlobDownload.blobUrl,
                pendingBlobDownload.contentDisposition,
                pendingBlobDownload.mimeType
            )
        }
    }

    /**
     * Receives the chooser activity result and answers the stored WebView callback with the picked
     * URIs, the camera photo, or null.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback
        val cameraUri = pendingCameraUri

        // Cleared before answering, so a new chooser opened from inside the callback does not lose
        // its own state.
        fileChooserCallback = null
        pendingCameraUri = null

        if (callback == null) {
            return@registerForActivityResult
        }

        // Cancel or failure answers null; leaving the callback unanswered would block later
        // choosers in the WebView.
        if (result.resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }

        val uris = extractFileChooserUris(
            result.data,
            cameraUri
        )
        // An empty selection is reported as null rather than as an empty array.
        callback.onReceiveValue(uris.takeIf { it.isNotEmpty() })
    }

    /**
     * Captures a callback deep link from the launch intent, sets up system bars and the download
     * receiver, then renders the Compose UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Only URIs accepted by isValidAuthCallback are kept; any other launch data is ignored
        // here.
        pendingAuthCallback = intent?.data
            ?.takeIf(::isValidAuthCallback)
            ?.toString()

        configureEdgeToEdge()
        registerDownloadReceiver()

        setContent {
            GameTheme {
                MainActivityOnCreateContent(this)
            }
        }
    }

    /**
     * Handles a deep link that arrives while the activity is already running, and delivers it
     * right away if a WebView exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing the stored intent means later getIntent calls see this deep link rather than
        // the launch intent.
        setIntent(intent)
        // The elvis return runs before the assignment, so an intent that is not a callback leaves
        // any earlier pending callback in place.
        pendingAuthCallback = intent.data
            ?.takeIf(::isValidAuthCallback)
            ?.toString()
            ?: return

        deliverPendingAuthCallback()
    }

    /**
     * Accepts only the app's custom scheme with host auth and the exact path /callback. Scheme and
     * host are compared case-insensitively, but the path is not, so AUTH/callback passes while
     * /callback/ and /Callback fail.
     */
    private fun isValidAuthCallback(
        uri: Uri
    ): Boolean {
        return uri.scheme.equals(
            "selrilix",
            ignoreCase = true
        ) &&
                uri.host.equals(
                    "auth",
                    ignoreCase = true
                ) &&
                uri.path == "/callback"
    }

    /**
     * Hands the pending callback URL to the page by setting a global and dispatching a cancelable
     * CustomEvent whose detail is the URL. It returns without clearing anything if either the URL
     * or the WebView is missing, so the call can be retried later.
     */
    internal fun deliverPendingAuthCallback() {
        val callbackUrl = pendingAuthCallback ?: return
        val webView = activeWebView ?: return
        // JSONObject.quote yields a double-quoted, escaped string, which is also a valid
        // JavaScript string literal, so the URL cannot break out of the script.
        val quotedCallbackUrl =
            JSONObject.quote(callbackUrl)

        // Cleared before the post runs, so a second call before the script executes finds nothing
        // to send.
        pendingAuthCallback = null

        // Posting defers evaluation to the view's message queue; the script's return value is
        // ignored because the callback passed is null.
        webView.post {
            webView.evaluateJavascript(
                """
                (function() {
                    window.__XP_OAUTH_CALLBACK__ =
                        $quotedCallbackUrl;

                    window.dispatchEvent(
                        new CustomEvent(
                            'selrilix-oauth-callback',
                            {
                                detail: $quotedCallbackUrl,
                                cancelable: true
                            }
                        )
                    );

                    return 'BRIDGE_OK';

                })();
                """.trimIndent(),
                null
            )
        }
    }

    /**
     * Draws content behind the system bars, hides the navigation bar, and picks bar icon colors
     * that contrast with the configured status bar color.
     */
    private fun configureEdgeToEdge() {
        // With decor fitting off, the window no longer pads content for the bars; the Compose
        // layout handles status bar insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = resolveSystemBarColor()
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // The navigation bar stays hidden; a swipe brings it back only temporarily.
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Luminance above 0.5 selects dark icons. For example, the white fallback has luminance
        // 1.0, which gives dark icons on a light bar.
        val useDarkIcons = ColorUtils.calculateLuminance(resolveSystemBarColor()) > 0.5
        insetsController.isAppearanceLightStatusBars = useDarkIcons
        insetsController.isAppearanceLightNavigationBars = useDarkIcons
    }

    /**
     * Answers any open chooser with null so the WebView is not left waiting, then tears down the
     * receiver and drops in-flight download state.
     */
    override fun onDestroy() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        pendingCameraUri = null

        unregisterDownloadReceiver()
        // Blob chunks that arrive after this find no buffer, and appendChunk ignores them.
        blobDownloads.clear()
        downloadFileNames.clear()

        super.onDestroy()
    }

    /**
     * Idempotent: a second call while registered does nothing.
     */
    private fun registerDownloadReceiver() {
        if (downloadReceiverRegistered) {
            return
        }

        val filter = IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE
        )

        // From Android 13 (Tiramisu) registration takes an explicit export flag; not exported
        // means only broadcasts sent from within the app or the system reach this receiver.
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.TIRAMISU
        ) {
            registerReceiver(
                downloadCompleteReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                downloadCompleteReceiver,
                filter
            )
        }

        downloadReceiverRegistered = true
    }

    /**
     * runCatching absorbs the exception unregisterReceiver throws for a receiver the system no
     * longer holds, and the flag is reset either way.
     */
    private fun unregisterDownloadReceiver() {
        if (!downloadReceiverRegistered) {
            return
        }

        runCatching {
            unregisterReceiver(
                downloadCompleteReceiver
            )
        }

        downloadReceiverRegistered = false
    }

    /**
     * Opens the URL in another app; when no app can handle it, the ActivityNotFoundException is
     * swallowed and nothing visible happens.
     */
    internal fun openExternalLink(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Uses the configured status bar color, a built-in default when the setting is blank, or white
     * when the value cannot be parsed.
     */
    private fun resolveSystemBarColor(): Int {
        return runCatching {
            val configuredColor = WebToAppConfig.statusBarColor.ifBlank { "#1976D2" }
            android.graphics.Color.parseColor(configuredColor)
        }.getOrDefault(android.graphics.Color.WHITE)
    }

    /**
     * Stores the callback and launches the chooser. If the launch throws, it answers null, shows a
     * toast and returns false, so the WebView gets a result either way.
     */
    private fun launchFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser still open from an earlier request is answered null first, because each
        // WebView callback must get exactly one answer.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback

        val chooserIntent = buildFileChooserIntent(params)
        val result = runCatching {
            fileChooserLauncher.launch(chooserIntent)
            true
        }

        if (result.isFailure) {
            fileChooserCallback = null
            pendingCameraUri = null
            callback.onReceiveValue(null)
            Toast.makeText(this, "No app available to choose files", Toast.LENGTH_SHORT).show()
            return false
        }

        return result.getOrDefault(false)
    }

    /**
     * Wraps a GET_CONTENT picker in a system chooser. When images are acceptable, it adds a
     * gallery picker and, if a FileProvider URI can be made, a camera capture as extra choices.
     */
    private fun buildFileChooserIntent(params: WebChromeClient.FileChooserParams?): Intent {
        val acceptTypes = normalizeAcceptTypes(params?.acceptTypes.orEmpty())
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // GET_CONTENT takes a single type; the first accepted type becomes it, and all types
            // go into EXTRA_MIME_TYPES only when there are at least two.
            type = acceptTypes.firstOrNull() ?: "*/*"
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
        }

        val initialIntents = ArrayList<Intent>()
        if (acceptsImageType(acceptTypes)) {
            initialIntents.add(
                Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ).apply {
                    type = "image/*"
                }
            )

            buildCameraIntent()?.let(initialIntents::add)
        } else {
            // Without image types there is no camera option, so a stale URI from an earlier
            // chooser must not be mistaken for a photo.
            pendingCameraUri = null
        }

        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "Select file")
            if (initialIntents.isNotEmpty()) {
                putParcelableArrayListExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
            }
        }
    }

    private fun normalizeAcceptTypes(rawTypes: Array<out String>): List<String> {
        return rawTypes
            .flatMap { type -> type.split(",") }
            .map { type -> type.trim().lowercase(Locale.US) }
            .filter(String::isNotBlank)
            .ifEmpty { listOf("*/*") }
            .distinct()
    }

    /**
     * The wildcard counts as accepting images, so a chooser with no accept types still offers
     * gallery and camera.
     */
    private fun acceptsImageType(acceptTypes: List<String>): Boolean {
        return acceptTypes.any { type ->
            type == "*/*" || type == "image/*" || type.startsWith("image/")
        }
    }

    /**
     * Creates the photo target in the cache and records its content URI as pendingCameraUri. It
     * returns null when FileProvider cannot map the file, for example when no provider with this
     * authority is declared.
     */
    private fun buildCameraIntent(): Intent? {
        val imageFile = createCameraOutputFile()
        val uri = runCatching {
            FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile)
        }.getOrNull() ?: return null

        pendingCameraUri = uri

        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Read and write grants let the camera app write through the content URI it was given.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    /**
     * Each capture gets a new timestamped file under a cache subdirectory; mkdirs failing is not
     * checked here.
     */
    private fun createCameraOutputFile(): File {
        val directory = File(cacheDir, "web_to_app_uploads")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Names use the current time in milliseconds, so two captures in the same millisecond
        // would share a file.
        return File(directory, "camera_${System.currentTimeMillis()}.jpg")
    }

    /**
     * Collects URIs from both ClipData (multi-select) and the single data URI, then removes
     * duplicates, since some pickers fill both fields with the same item.
     */
    private fun extractFileChooserUris(data: Intent?, cameraUri: Uri?): Array<Uri> {
        val selectedUris = mutableListOf<Uri>()

        val clipData = data?.clipData
        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index)?.uri?.let(selectedUris::add)
            }
        }

        data?.data?.let(selectedUris::add)

        // With EXTRA_OUTPUT the camera saves into the given URI and usually returns no data, so an
        // empty OK result is taken to be the captured photo.
        if (selectedUris.isEmpty() && cameraUri != null) {
            selectedUris.add(cameraUri)
        }

        return selectedUris.distinct().toTypedArray()
    }

    /**
     * Shared success toast for all three download paths; the caller's file name is shown as given.
     */
    private fun showDownloadSavedToast(
        fileName: String
    ) {
        Toast.makeText(
            this,
            "$fileName salvo em Downloads",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Entry point for ordinary URL downloads. It parks the request if storage permission is still
     * missing, picks a file name not yet used in Downloads, then downloads either directly into
     * MediaStore on a worker thread (Android 10 and later) or through DownloadManager.
     */
    internal fun handleDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // A blank MIME type becomes the generic binary type before it is used for naming or
        // storage.
        val normalizedMimeType =
            mimeType.ifBlank { "application/octet-stream" }

        if (!ensureLegacyDownloadPermissionForDownloads()) {
            pendingBlobDownloadRequest = null
            pendingSystemDownload = PendingSystemDownload(
                url,
                userAgent,
                contentDisposition,
                normalizedMimeType,
                contentLength
            )
            return
        }

        // The guessed name is de-duplicated against Downloads first, so for example report.pdf
        // becomes report (1).pdf when the original already exists.
        val fileName = ensureAvailableDownloadFileName(
            resolveDownloadFileName(
                url,
                contentDisposition,
                normalizedMimeType
            )
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The cookie and referer are read on the calling thread and passed into the worker,
            // which then makes no calls back into the activity until it posts its toast.
            val cookie = CookieManager.getInstance().getCookie(url)
            val referer = lastDownloadReferer
                ?.takeIf(String::isNotBlank)

            // A plain thread keeps network and disk I/O off the main thread; both outcomes post
            // their toast back with runOnUiThread.
            Thread {
                val result = runCatching {
                    downloadUrlToDownloads(
                        url,
                        fileName,
                        normalizedMimeType,
                        userAgent,
                        cookie,
                        referer
                    )
                }

                result.onSuccess { saved ->
                    runOnUiThread {
                        // A false result means MediaStore refused the row or its stream, while
                        // exceptions such as an HTTP error status arrive through onFailure with
                        // their message.
                        if (saved) {
                            showDownloadSavedToast(fileName)
                        } else {
                            Toast.makeText(
                                this,
                                "Download failed",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                result.onFailure { error ->
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Download failed: ${error.message ?: "unknown error"}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()

            return
        }

        // Before Android 10, DownloadManager writes the file into the public Downloads directory
        // and shows its own notification; completion is reported through downloadCompleteReceiver.
        val queueResult = runCatching {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(normalizedMimeType)
            request.addRequestHeader("User-Agent", userAgent)
            CookieManager.getInstance().getCookie(url)?.let { cookie ->
                request.addRequestHeader("Cookie", cookie)
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = manager.enqueue(request)
            // Recording the name under the returned id lets handleSystemDownloadCompleted name the
            // file in its toast.
            downloadFileNames[downloadId] = fileName
        }

        // Only enqueue failures are reported here; failures during the transfer come back through
        // the completion broadcast.
        if (queueResult.isFailure) {
            Toast.makeText(this, "Download failed to start", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the URL with the page's user agent, cookie and referer and streams the body into
     * Downloads. It throws IOException for non-2xx statuses and returns false when MediaStore
     * gives no row or stream.
     */
    @Throws(IOException::class)
    private fun downloadUrlToDownloads(
        downloadUrl: String,
        fileName: String,
        mimeType: String,
        userAgent: String,
        cookie: String?,
        referer: String?
    ): Boolean {
        val connection = URL(downloadUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        // Allows 15 seconds to connect and 30 seconds between reads; a timeout surfaces as an
        // exception to the caller.
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", userAgent)
        connection.setRequestProperty("Accept", "*/*")
        if (!cookie.isNullOrBlank()) {
            connection.setRequestProperty("Cookie", cookie)
        }
        if (!referer.isNullOrBlank()) {
            connection.setRequestProperty("Referer", referer)
        }

        try {
            val responseCode = connection.responseCode
            // Redirects have already been followed, so this is the final status; for example a 404
            // becomes IOException("HTTP 404").
            if (responseCode !in 200..299) {
                throw IOException("HTTP $responseCode")
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs()
                }

                val targetFile = File(downloadsDir, fileName)
                FileOutputStream(targetFile).use { output ->
                    connection.inputStream.use { input ->
                        input.copyTo(output)
                    }
                }

                return true
            }

            // RELATIVE_PATH ends with a slash, which is the form MediaStore stores for it, so the
            // delete matches existing rows.
            val resolver = contentResolver
            val relativePath = Environment.DIRECTORY_DOWNLOADS + "/"

            // Remove uma entrada antiga com o mesmo nome.
            resolver.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
                arrayOf(fileName, relativePath)
            )

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                // IS_PENDING 1 keeps the row hidden from other apps until the data is fully
                // written.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            val fileUri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            ) ?: return false

            // Any failure while copying removes the half-written row before rethrowing, so a retry
            // can reuse the same name.
            try {
                resolver.openOutputStream(fileUri)?.use { output ->
                    connection.inputStream.use { input ->
                        input.copyTo(output)
                    }
                } ?: return false

                val completeValues = ContentValues().apply {
                    put(MediaStore.Downloads.IS_PENDING, 0)
                }

                // Clearing IS_PENDING publishes the finished file.
                resolver.update(fileUri, completeValues, null, null)
                return true
            } catch (error: Throwable) {
                resolver.delete(fileUri, null, null)
                throw error
            }
        } finally {
            // The connection is disconnected on every path, including early returns and
            // exceptions.
            connection.disconnect()
        }
    }

    /**
     * Saves a blob URL that exists only inside the page's JavaScript context. It injects a script
     * that reads the blob and streams it back through the bridge. Permission handling and file
     * naming are the same as in handleDownload.
     */
    internal fun requestBlobDownload(
        webView: WebView,
        blobUrl: String,
        contentDisposition: String,
        mimeType: String
    ) {
        val normalizedMimeType =
            mimeType.ifBlank { "application/octet-stream" }

        if (!ensureLegacyDownloadPermissionForDownloads()) {
            pendingSystemDownload = null
            pendingBlobDownloadRequest =
                PendingBlobDownloadRequest(
                    webView,
                    blobUrl,
                    contentDisposition,
                    normalizedMimeType
                )
            return
        }

        val fileName = ensureAvailableDownloadFileName(
            resolveDownloadFileName(
                blobUrl,
                contentDisposition,
                normalizedMimeType
            )
        )

        // The id ties the bridge calls of this download together; it is based on milliseconds, so
        // it is unique only per millisecond.
        val downloadId = "blob_${System.currentTimeMillis()}"

        // Script flow: register the buffer with startDownload, XHR the blob, read it as a data
        // URL, strip everything up to the first comma, and send the base64 text in
        // 262144-character chunks. For 600000 characters the chunks start at 0, 262144 and 524288,
        // and only the third is flagged last because 524288 + 262144 >= 600000. An empty blob
        // sends one empty last chunk. Errors are routed to reportError.
        val script = """
            (function() {
                try {

                    const blobUrl =
                        ${JSONObject.quote(blobUrl)};

                    const downloadId =
                        ${JSONObject.quote(downloadId)};

                    const fileName =
                        ${JSONObject.quote(fileName)};

                    const mimeType =
                        ${JSONObject.quote(normalizedMimeType)};

                    const bridge =
                        window.AndroidBlobDownloader;

                    if (!bridge) {
                        return;
                    }

                    bridge.startDownload(
                        downloadId,
                        fileName,
                        mimeType
                    );

                    const xhr =
                        new XMLHttpRequest();

                    xhr.open(
                        "GET",
                        blobUrl,
                        true
                    );

                    xhr.responseType =
                        "blob";

                    xhr.onload =
                        function() {

                            if (
                                xhr.status >= 200 &&
                                xhr.status < 400
                            ) {

                                const blob =
                                    xhr.response;

                                const reader =
                                    new FileReader();

                                reader.onloadend =
                                    function() {

                                        try {

                                            const result =
                                                typeof reader.result ===
                                                "string"
                                                    ? reader.result
                                                    : "";

                                            const commaIndex =
                                                result.indexOf(",");

                                            const base64Data =
                                                commaIndex >= 0
                                                    ? result.substring(
                                                        commaIndex + 1
                                                    )
                                                    : result;

                                            const chunkSize =
                                                256 * 1024;

                                            if (
                                                base64Data.length === 0
                                            ) {

                                                bridge.appendChunk(
                                                    downloadId,
                                                    "",
                                                    true
                                                );

                                                return;
                                            }

                                            for (
                                                let index = 0;
                                                index <
                                                base64Data.length;
                                                index += chunkSize
                                            ) {

                                                const chunk =
                                                    base64Data.substring(
                                                        index,
                                                        index +
                                                        chunkSize
                                                    );

                                                const isLast =
                                                    index +
                                                    chunkSize >=
                                                    base64Data.length;

                                                bridge.appendChunk(
                                                    downloadId,
                                                    chunk,
                                                    isLast
                                                );
                                            }

                                        } catch (error) {

                                            bridge.reportError(
                                                downloadId,
                                                String(
                                                    error &&
                                                    error.message
                                                        ? error.message
                                                        : error
                                                )
                                            );
                                        }
                                    };

                                reader.onerror =
                                    function() {

                                        bridge.reportError(
                                            downloadId,
                                            "Failed to read blob data"
                                        );
                                    };

                                reader.readAsDataURL(
                                    blob
                                );

                            } else {

                                bridge.reportError(
                                    downloadId,
                                    "HTTP " +
                                    xhr.status
                                );
                            }
                        };

                    xhr.onerror =
                        function() {

                            bridge.reportError(
                                downloadId,
                                "Blob request failed"
                            );
                        };

                    xhr.send();

                } catch (error) {

                    const bridge =
                        window.AndroidBlobDownloader;

                    if (bridge) {

                        bridge.reportError(
                            ${JSONObject.quote(downloadId)},
                            String(
                                error &&
                                error.message
                                    ? error.message
                                    : error
                            )
                        );
                    }
                }
            })();
        """.trimIndent()

        // The script runs asynchronously in the page; the Kotlin side learns the outcome only
        // through the bridge callbacks.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Shows the outcome of a DownloadManager transfer. The id's name entry is removed first, even
     * when the cursor turns out to be empty, so the map does not keep completed ids.
     */
    private fun handleSystemDownloadCompleted(
        downloadId: Long
    ) {
        val fileName =
            downloadFileNames.remove(downloadId)

        val manager =
            getSystemService(
                Context.DOWNLOAD_SERVICE
            ) as DownloadManager

        val query = DownloadManager.Query()
            .setFilterById(downloadId)

        // The cursor is closed by use on every path, including the early return for an id the
        // manager no longer knows.
        manager.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return
            }

            val status = cursor.getInt(
                cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS
                )
            )

            // Statuses other than successful and failed, such as paused, produce no toast.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // An id missing from the map, for example one queued before the activity was
                    // recreated, falls back to a generic word.
                    showDownloadSavedToast(
                        fileName ?: "arquivo"
                    )
                }

                DownloadManager.STATUS_FAILED -> {
                    val reason =
                        resolveDownloadFailureReason(
                            cursor
                        )

                    Toast.makeText(
                        this,
                        "Download failed: $reason",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Turns COLUMN_REASON into short text. For failed downloads this column can also hold an HTTP
     * status, which the else branch reports as, for example, "code 404".
     */
    private fun resolveDownloadFailureReason(
        cursor: Cursor
    ): String {
        val reason = cursor.getInt(
            cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_REASON
            )
        )

        return when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME ->
                "cannot resume"

            DownloadManager.ERROR_DEVICE_NOT_FOUND ->
                "device not found"

            DownloadManager.ERROR_FILE_ALREADY_EXISTS ->
                "file already exists"

            DownloadManager.ERROR_FILE_ERROR ->
                "file error"

            DownloadManager.ERROR_HTTP_DATA_ERROR ->
                "HTTP data error"

            DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                "insufficient space"

            DownloadManager.ERROR_TOO_MANY_REDIRECTS ->
                "too many redirects"

            DownloadManager.ERROR_UNHANDLED_HTTP_CODE ->
                "unhandled HTTP code"

            DownloadManager.ERROR_UNKNOWN ->
                "unknown reason"

            else ->
                "code $reason"
        }
    }

    /**
     * URLUtil.guessFileName uses the Content-Disposition header and the URL to pick a name and an
     * extension; a timestamped name is used only if the guess is blank.
     */
    private fun resolveDownloadFileName(
        url: String,
        contentDisposition: String,
        mimeType: String
    ): String {
        val fileName = URLUtil.guessFileName(
            url,
            contentDisposition,
            mimeType
        )

        if (fileName.isNotBlank()) {
            return fileName
        }

        return "download_${System.currentTimeMillis()}"
    }

    /**
     * Returns true on Android 10 and later, where writing Downloads through MediaStore needs no
     * permission. On Android 9 and earlier it returns whether the permission is already granted,
     * and if not it launches the request as a side effect.
     */
    private fun ensureLegacyDownloadPermissionForDownloads(): Boolean {
        if (Build.VERSION.SDK_INT >
            Build.VERSION_CODES.P
        ) {
            return true
        }

        val hasWritePermission =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

        // Launching while returning false lets the caller park its request; the launcher callback
        // replays it after the user answers.
        if (!hasWritePermission) {
            downloadPermissionLauncher.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        return hasWritePermission
    }

    /**
     * Appends " (n)" before the extension until the name is free. notes.txt becomes notes (1).txt,
     * then notes (2).txt. Only a dot after the first character counts as an extension, so .env
     * becomes .env (1).
     */
    private fun ensureAvailableDownloadFileName(
        desiredFileName: String
    ): String {
        val extensionIndex =
            desiredFileName.lastIndexOf('.')

        val baseName = if (extensionIndex > 0) {
            desiredFileName.substring(0, extensionIndex)
        } else {
            desiredFileName
        }

        val extension = if (extensionIndex > 0) {
            desiredFileName.substring(extensionIndex)
        } else {
            ""
        }

        var candidate = desiredFileName
        var index = 1

        // Each probe is a MediaStore query or a file check, so many existing copies mean many
        // lookups on the calling thread.
        while (downloadExists(candidate)) {
            candidate =
                "$baseName ($index)$extension"
            index++
        }

        return candidate
    }

    /**
     * On Android 10 and later this checks MediaStore for a row with this display name under
     * Download/; earlier it checks the file on disk. A null cursor counts as not existing.
     */
    private fun downloadExists(
        fileName: String
    ): Boolean {
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.Q
        ) {
            val selectionArgs =
                arrayOf(
                    fileName,
                    Environment.DIRECTORY_DOWNLOADS + "/"
                )

            val selection =
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND " +
                        "${MediaStore.Downloads.RELATIVE_PATH} = ?"

            contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Downloads._ID
                ),
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                return cursor.moveToFirst()
            }

            return false
        }

        val downloadsDir =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )

        return File(
            downloadsDir,
            fileName
        ).exists()
    }

    /**
     * Runs on the bridge thread after the last chunk. The buffer is removed first, so any late
     * chunk or error for the same id is ignored. It then decodes the base64 text and saves it,
     * posting the result toast to the UI thread.
     */
    private fun saveBlobDownload(
        downloadId: String,
        base64Data: String
    ) {
        val pending =
            blobDownloads.remove(
                downloadId
            ) ?: return

        val result = runCatching {
            // Invalid base64 makes decode throw IllegalArgumentException, which reaches the
            // failure toast through runCatching.
            val bytes =
                Base64.decode(
                    base64Data,
                    Base64.DEFAULT
                )

            saveBytesToDownloads(
                pending.fileName,
                pending.mimeType,
                bytes
            )
        }

        result.onSuccess { saved ->
            runOnUiThread {
                if (saved) {
                    showDownloadSavedToast(
                        pending.fileName
                    )
                } else {
                    Toast.makeText(
                        this,
                        "Blob download failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Decode and write errors show the same message as a false result, so the toast does not
        // distinguish them.
        result.onFailure {
            runOnUiThread {
                Toast.makeText(
                    this,
                    "Blob download failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Writes decoded bytes into Downloads: through a pending MediaStore row on Android 10 and
     * later, or as a plain file earlier. It returns false only when MediaStore yields no row or no
     * stream.
     */
    @Throws(IOException::class)
    private fun saveBytesToDownloads(
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): Boolean {
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.Q
        ) {
            val resolver = contentResolver
            val relativePath = Environment.DIRECTORY_DOWNLOADS + "/"

            // Remove uma entrada antiga com o mesmo nome.
            resolver.delete(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
                arrayOf(fileName, relativePath)
            )

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

            val fileUri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            ) ?: return false

            // A failed write deletes the pending entry, so no hidden row keeps the name.
            try {
                resolver.openOutputStream(fileUri)?.use { output ->
                    output.write(bytes)
                } ?: run {
                    resolver.delete(fileUri, null, null)
                    return false
                }
            } catch (error: Exception) {
                resolver.delete(fileUri, null, null)
                throw error
            }

            val completeValues = ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }

            // Clearing IS_PENDING only after the write makes the file visible complete or not at
            // all.
            resolver.update(fileUri, completeValues, null, null)

            return true
        }

        val downloadsDir =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )

        // mkdirs can fail silently here; the FileOutputStream below would then throw, and the
        // caller reports the failure.
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }

        val targetFile =
            File(downloadsDir, fileName)

        // Rejects names that leave the Downloads directory. For "../x.txt" the canonical parent is
        // the storage root, not Downloads, so it throws before anything is written.
        if (targetFile.canonicalFile.parentFile != downloadsDir.canonicalFile) {
            throw IOException("Invalid file name")
        }

        FileOutputStream(targetFile)
            .use { output ->
                output.write(bytes)
            }

        return true
    }

    /**
     * JavaScript-callable receiver for blob chunks. WebView calls these methods on its own
     * background thread rather than the main thread, which is why the buffers live in a
     * ConcurrentHashMap and toasts go through runOnUiThread.
     */
    internal inner class BlobDownloadBridge {

        /**
         * Opens a fresh buffer for the id, replacing any buffer with the same id. Blank names and
         * types from the page get the same defaults as in the native paths.
         */
        @JavascriptInterface
        fun startDownload(
            downloadId: String,
            fileName: String,
            mimeType: String
        ) {
            blobDownloads[
                    downloadId
            ] = BlobDownloadBuffer(

                fileName =
                    fileName.ifBlank {
                        "download_${System.currentTimeMillis()}"
                    },

                mimeType =
                    mimeType.ifBlank {
                        "application/octet-stream"
                    }
            )
        }

        /**
         * Appends base64 text to the id's buffer and saves once the last chunk arrives. Chunks for
         * an unknown id, such as one already failed or cleared in onDestroy, are dropped.
         */
        @JavascriptInterface
        fun appendChunk(
            downloadId: String,
            chunk: String,
            isLast: Boolean
        ) {
            val pending =
                blobDownloads[
                        downloadId
                ] ?: return

            pending.base64Data.append(
                chunk
            )

            // Saving runs on this bridge thread, so decoding and disk I/O stay off the main
            // thread.
            if (isLast) {
                saveBlobDownload(
                    downloadId,
                    pending.base64Data.toString()
                )
            }
        }

        /**
         * Drops the buffer, so chunks still in flight for this id are ignored, and shows the
         * page-supplied message in a toast.
         */
        @JavascriptInterface
        fun reportError(
            downloadId: String,
            message: String
        ) {
            blobDownloads.remove(
                downloadId
            )

            runOnUiThread {
                Toast.makeText(
                    this@MainActivity,
                    "Blob download failed: $message",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Accumulates the base64 text until the final chunk; the whole string is decoded at once, so
     * memory use grows with the blob size.
     */
    private data class BlobDownloadBuffer(
        val fileName: String,
        val mimeType: String,
        val base64Data: StringBuilder = StringBuilder()
    )

    /**
     * Captures the handleDownload arguments so the permission callback can replay the call
     * unchanged.
     */
    private data class PendingSystemDownload(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String,
        val contentLength: Long
    )

    /**
     * Keeps the WebView that started the blob download, so the replayed script runs in the same
     * page.
     */
    private data class PendingBlobDownloadRequest(
        val webView: WebView,
        val blobUrl: String,
        val contentDisposition: String,
        val mimeType: String
    )

}

/**
 * Compose screen around the WebView. It owns the title, loading, progress, error, refresh and
 * back-navigation state, and passes the same MutableState objects to WebViewLayoutFactory and
 * SwipeRefreshUpdater, so any value written there recomposes this screen. It colors the top bar or
 * status bar strip from the configured colors and overlays a progress bar and a retry panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebToAppScreen(
    appTitle: String,
    startUrl: String,
    themeColor: String,
    statusBarColor: String,
    showTitleBar: Boolean,
    followPageTitle: Boolean,
    enablePullToRefresh: Boolean,
    enableFileUpload: Boolean,
    enableFileDownload: Boolean,
    openExternalLinksInBrowser: Boolean,
    allowedDomains: Set<String>,
    onRequestFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onRequestFinish: () -> Unit,
    updateDownloadReferer: (String?) -> Unit,
    openExternalLink: (String) -> Unit,
    downloadListener: DownloadListener,
    requestBlobDownload: (WebView, String, String, String) -> Unit,
    downloadJavascriptBridge: Any,
    onWebViewReady: (WebView) -> Unit = {},
    onPageReady: (WebView) -> Unit = {}
) {
    // Starts from the app title and is shown only when followPageTitle is set.
    val pageTitle = remember { mutableStateOf(appTitle) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Holds 0..100 as reported by the chrome client.
    val progress = remember { mutableStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val isDarkTheme = isSystemInDarkTheme()
    // Keyed on the raw string, so the color is reparsed only when the configuration changes; an
    // invalid value yields null.
    val parsedThemeColor = remember(themeColor) {
        parseThemeColor(themeColor)
    }
    // Falls back to the theme color when the status bar color is blank or invalid.
    val parsedStatusBarColor = remember(statusBarColor, themeColor) {
        parseThemeColor(statusBarColor) ?: parseThemeColor(themeColor)
    }
    val dynamicFillColor = parsedStatusBarColor ?: parsedThemeColor
    // Content color is only derived when a theme color is configured; it follows the bar fill's luminance
    val dynamicTopBarContentColor = parsedThemeColor?.let { themeColorValue ->
        val luminanceSource = dynamicFillColor ?: themeColorValue
        // For example, a white fill has luminance 1.0 and gets black text, while a fill at or
        // below 0.5 gets white text.
        if (ColorUtils.calculateLuminance(luminanceSource.toArgb()) > 0.5) Color.Black else Color.White
    }
    // Without a theme color, the title keeps the Material onSurface color.
    val contentColor = dynamicTopBarContentColor ?: MaterialTheme.colorScheme.onSurface
    val hasWebView = webViewRef.value != null

    // Back is intercepted only once a WebView exists. It walks back through page history and hands
    // control to onRequestFinish when there is no history left.
    BackHandler(enabled = hasWebView) {
        val view = webViewRef.value
        if (view != null && view.canGoBack()) {
            view.goBack()
            // canGoBack is refreshed right away so the state reflects the new history position.
            syncCanGoBack(canGoBack, view)
        } else {
            onRequestFinish()
        }
    }

    // Zero content insets stop the Scaffold from padding for system bars; the top bar applies
    // status bar insets itself, and the navigation bar is hidden.
    val scaffoldInsets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        topBar = {
            if (showTitleBar) {
                // Both colors are overridden only when a fill color resolves; otherwise the
                // Material defaults apply.
                CenterAlignedTopAppBar(
                    title = {
                        Text(text = if (followPageTitle) pageTitle.value else appTitle)
                    },
                    windowInsets = WindowInsets.statusBars,
                    colors = dynamicFillColor
                        ?.let { fillColor ->
                            TopAppBarDefaults.centerAlignedTopAppBarColors(
                                containerColor = fillColor,
                                titleContentColor = contentColor
                            )
                        } ?: TopAppBarDefaults.centerAlignedTopAppBarColors()
                )
            }
        }
        , contentWindowInsets = scaffoldInsets
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Without a title bar, paint the status bar area in the configured color
            if (!showTitleBar && parsedStatusBarColor != null) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(parsedStatusBarColor)
                        .align(Alignment.TopCenter)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // factory creates the view once, and update runs after creation and again on
                // recompositions that read changed state.
                AndroidView(
                    factory = WebViewLayoutFactory(
                        onWebViewReady = onWebViewReady,
                        enablePullToRefresh = enablePullToRefresh,
                        brandColor = parsedThemeColor,
                        webViewState = webViewRef,
                        isDarkTheme = isDarkTheme,
                        isRefreshingState = isRefreshing,
                        loadErrorState = loadError,
                        enableFileUpload = enableFileUpload,
                        enableFileDownload = enableFileDownload,
                        downloadJavascriptBridge = downloadJavascriptBridge,
                        startUrl = startUrl,
                        followPageTitle = followPageTitle,
                        appTitle = appTitle,
                        pageTitleState = pageTitle,
                        progressState = progress,
                        isLoadingState = isLoading,
                        onRequestFileChooser = onRequestFileChooser,
                        canGoBackState = canGoBack,
                        requestBlobDownload = requestBlobDownload,
                        openExternalLink = openExternalLink,
                        allowedDomains = allowedDomains,
                        openExternalLinksInBrowser = openExternalLinksInBrowser,
                        updateDownloadReferer = updateDownloadReferer,
                        onPageReady = onPageReady,
                        downloadListener = downloadListener
                    ),
                    modifier = Modifier.fillMaxSize(),
                    update = SwipeRefreshUpdater(enablePullToRefresh, isRefreshing, webViewRef, canGoBack)
                )

                // The bar is shown only while loading. Progress is clamped to 0..100 and scaled,
                // so a reported 45 draws as 0.45.
                if (isLoading.value) {
                    val progressValue = progress.value.coerceIn(0, 100) / 100f
                    // Falls back to the Material primary color when no theme color is configured.
                    val progressColor = parsedThemeColor ?: MaterialTheme.colorScheme.primary
                    LinearProgressIndicator(
                        progress = progressValue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                        color = progressColor
                    )
                }

                val errorMessage = loadError.value
                // A non-null loadError replaces the page area with the message and a Retry button
                // laid over the WebView.
                if (errorMessage != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = errorMessage, style = MaterialTheme.typography.bodyMedium)
                        // remember keeps one action instance bound to the same state holders
                        // across recompositions.
                        TextButton(
                            onClick = remember { ReloadWebViewAction(loadError, webViewRef) }
                        ) {
                            Text("Retry")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null view counts as having no history, so the back state becomes false.
 */
internal fun syncCanGoBack(canGoBack: MutableState<Boolean>, view: WebView?) {
    canGoBack.value = view?.canGoBack() == true
}

/**
 * Returns null for blank input or anything parseColor rejects, such as a malformed hex value.
 * Accepted forms include #RRGGBB, #AARRGGBB and the color names that parseColor knows.
 */
private fun parseThemeColor(rawColor: String): Color? {
    if (rawColor.isBlank()) {
        return null
    }
    return runCatching {
        Color(android.graphics.Color.parseColor(rawColor))
    }.getOrNull()
}
