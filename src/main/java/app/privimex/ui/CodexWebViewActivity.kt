/*
 * Shows a web page in a Compose screen with a top app bar and connects that page to Android: JS
 * dialogs, microphone and camera permissions, file and camera uploads, new windows, blob downloads
 * and a JavaScript bridge named AndroidBridge. onCreate works out the target URL, then either
 * takes a WebView parked in the companion map or builds a new one, and wires the clients onto it
 * again because they capture the current Activity. When the composition is disposed, the WebView
 * is detached and parked for the next instance, unless the Activity is finishing, in which case it
 * is destroyed. The chrome client and the activity-result launchers share state through the
 * pending fields, fileUploadCallback and cameraTempUri: the client stores a callback or action,
 * and the launcher result consumes it and clears it.
 */
package app.privimex.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import app.privimex.PriviMexApp
import app.privimex.data.PreferencesManager
import app.privimex.ui.theme.PriviMexTheme
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Hosts a WebView for Codex or other web services. Keeps WebView alive across Activity restarts. */
class CodexWebViewActivity : ComponentActivity() {

    /**
     * The map lives as long as the class is loaded, not as long as one Activity, which lets a
     * WebView outlive an Activity that is recreated without finishing.
     */
    companion object {
        // Retain WebViews across Activity restarts
        private val retainedWebViews = mutableMapOf<String, PasteAwareWebView>()

        private fun baseUrlKey(url: String): String {
            val uri = Uri.parse(url)
            return "${uri.host}:${uri.port}"
        }
    }

    /**
     * At most one upload callback is held; onShowFileChooser sets it and the launchers clear it
     * once they have answered the page.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set as a side effect of createTempImageUri and read only as the last fallback when a picker
     * result carries no data URI.
     */
    private var cameraTempUri: Uri? = null
    /**
     * Weak so that this field does not keep the view alive; the back handler and the bridge read
     * it and must cope with null.
     */
    private var webViewRef: WeakReference<PasteAwareWebView>? = null
    /**
     * Lazy so that filesDir is resolved only at the first log write, after the Activity has a
     * context.
     */
    private val webViewLogFile by lazy { File(filesDir.parentFile, "files/privimex.log") }

    /**
     * The pending request is taken and cleared before it is answered, so a later result cannot act
     * on it again; a denial rejects it, and a null request is ignored.
     */
    private val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val req = pendingPermissionRequest
        pendingPermissionRequest = null
        if (granted && req != null) req.grant(req.resources)
        else req?.deny()
    }

    /**
     * On denial the page's upload callback gets null, because the WebView expects every chooser
     * callback to be answered and will not open another chooser otherwise.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingCameraAction?.invoke()
        else { fileUploadCallback?.onReceiveValue(null); fileUploadCallback = null }
        pendingCameraAction = null
    }

    /**
     * Serves both the chooser Intent and the direct camera Intent from launchCamera; it does
     * nothing if no callback is waiting.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cb = fileUploadCallback ?: return@registerForActivityResult
        fileUploadCallback = null
        
        if (result.resultCode == RESULT_OK) {
            val clipData = result.data?.clipData
            val dataUri = result.data?.data
            
            // Multi-select results come in clipData and single picks in data. A camera shot
            // written to EXTRA_OUTPUT usually returns neither, so the temp URI is used: picking
            // one gallery file gives [thatUri], and taking a photo gives [cameraTempUri].
            val uris = when {
                clipData != null -> Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                dataUri != null -> arrayOf(dataUri)
                // Camera capture — use the temp URI we created
                cameraTempUri != null -> arrayOf(cameraTempUri!!)
                else -> null
            }
            cb.onReceiveValue(uris)
        } else {
            // A cancelled picker or camera still answers the page, with null.
            cb.onReceiveValue(null)
        }
        // Cleared in both branches so that a later pick cannot fall back to an old camera file.
        cameraTempUri = null
    }

    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingCameraAction: (() -> Unit)? = null


    /**
     * Sends each line to logcat, to the log file with an HH:mm:ss prefix, and to the app's
     * processManager log; a failure in the file or the manager is swallowed on its own, so neither
     * stops the other.
     */
    private fun appendWebLog(level: String, msg: String) {
        val line = "[webview:$level] $msg"
        Log.i("WebView", line)
        try { webViewLogFile.appendText(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + line + "\n") } catch (_: Exception) {}
        try { (application as PriviMexApp).processManager.addLog(line) } catch (_: Exception) {}
    }

    /**
     * Names the file to the second (e.g. IMG_20240101_120000.jpg), so two calls in the same second
     * reuse one path. The FileProvider authority must cover this directory, or getUriForFile
     * throws. It also records the URI in cameraTempUri.
     */
    private fun createTempImageUri(): Uri {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "webview_uploads")
        storageDir.mkdirs()
        val file = File(storageDir, "IMG_${timestamp}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        cameraTempUri = uri
        return uri
    }

    /**
     * Runs for new and reused WebViews alike; onTitle feeds the Compose title state of the current
     * composition.
     */
    private fun setupWebViewClients(
        wv: PasteAwareWebView, url: String,
        prefs: PreferencesManager, onTitle: (String) -> Unit
    ) {
        // Only URLs containing ":18923" count as Codex, which turns on path saving in the bridge
        // and the CodexWebViewClient behaviour.
        val isCodex = url.contains(":18923")
        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                // Returning true marks the message as handled after it is logged.
                msg?.let { appendWebLog(it.messageLevel().name, "${it.message()} (${it.sourceId()}:${it.lineNumber()})") }
                return true
            }
            // A null or blank page title shows as "Browser".
            override fun onReceivedTitle(view: WebView?, t: String?) { onTitle(t?.ifBlank { null } ?: "Browser") }

            // Every dialog must resolve its JsResult exactly once, or script on the page stays
            // blocked; this one cannot be cancelled, so only OK resolves it.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@CodexWebViewActivity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@CodexWebViewActivity)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            // OK confirms with whatever is in the field at that moment, which starts as the page's
            // default value.
            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                val input = EditText(this@CodexWebViewActivity).apply { setText(defaultValue) }
                AlertDialog.Builder(this@CodexWebViewActivity)
                    .setMessage(message)
                    .setView(input)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm(input.text.toString()) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            // Requests without audio capture are granted as asked. Audio is granted at once if
            // RECORD_AUDIO is already held; otherwise the request waits in
            // pendingPermissionRequest while the system prompt is shown.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (!request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.grant(request.resources); return
                }
                if (ContextCompat.checkSelfPermission(this@CodexWebViewActivity, android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.resources)
                } else {
                    pendingPermissionRequest = request
                    micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                }
            }

            // If the hit test gives a link target, that URL opens in an external app and false
            // refuses the new window. Otherwise the page gets a throwaway WebView whose first
            // navigation is handed to an external app, and the transport message returns that view
            // to the opener.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val href = view?.hitTestResult?.extra
                if (href != null) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
                    return false
                }
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                val tempWv = WebView(view!!.context)
                tempWv.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                        request?.url?.toString()?.let { openUrl -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))) }
                        return true
                    }
                }
                transport?.webView = tempWv
                resultMsg?.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Answers any older callback with null before taking the new one, since only one
                // slot exists.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = callback

                // Detect folder upload (HTML5 webkitdirectory) — can't support, open in browser
                // Mode 2 is the folder mode, which has no public constant
                val isFolderUpload = params?.mode == 2 ||
                    params?.title?.toString()?.let {
                        it.contains("folder", true) || it.contains("directory", true)
                    } == true
                // For a folder picker the callback is answered at once, and the user may open the
                // current page URL, or the initial URL if it has none, in an external browser.
                if (isFolderUpload) {
                    fileUploadCallback = null
                    callback?.onReceiveValue(null)
                    AlertDialog.Builder(this@CodexWebViewActivity)
                        .setTitle("Folder Upload")
                        .setMessage("Folder upload is only supported in a browser.")
                        .setPositiveButton("Open in Browser") { _, _ ->
                            val openUrl = webView?.url ?: url
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)))
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                    return true
                }

                // Check if camera capture is requested
                val acceptTypes = params?.acceptTypes ?: emptyArray()
                val wantsImage = acceptTypes.any { it.startsWith("image/") }
                val wantsCamera = params?.isCaptureEnabled == true && wantsImage

                if (wantsCamera) {
                    // Direct camera capture — ensure CAMERA permission
                    if (ContextCompat.checkSelfPermission(this@CodexWebViewActivity, android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                        launchCamera(this@CodexWebViewActivity)
                    } else {
                        pendingCameraAction = { launchCamera(this@CodexWebViewActivity) }
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                    // Returning true promises the WebView that the callback will be answered later
                    // by a launcher.
                    return true
                }

                // Show file chooser with camera option if image + permission granted
                val intents = mutableListOf<Intent>()
                // The camera entry is added only if CAMERA is already granted; no prompt is shown
                // on this path. Building it also sets cameraTempUri, which is used only when the
                // result has no data URI.
                if (wantsImage && ContextCompat.checkSelfPermission(this@CodexWebViewActivity, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, createTempImageUri())
                    intents.add(cameraIntent)
                }
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                val chooser = Intent.createChooser(galleryIntent, null)
                if (intents.isNotEmpty()) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                }
                fileChooserLauncher.launch(chooser)
                return true
            }

            // Goes through fileChooserLauncher, so the result falls through to the cameraTempUri
            // branch.
            private fun launchCamera(activity: CodexWebViewActivity) {
                val uri = activity.createTempImageUri()
                val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                activity.fileChooserLauncher.launch(intent)
            }
        }

        // A reused WebView still has the bridge object of the previous Activity; removing it first
        // lets the new object capture this Activity.
        wv.removeJavascriptInterface("AndroidBridge")
        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun openExternal(extUrl: String) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(extUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            @JavascriptInterface
            fun saveUrl(pathAndHash: String) {
                // Only Codex pages with a non-blank value are saved, on an IO coroutine so the
                // bridge call returns at once.
                if (!isCodex || pathAndHash.isBlank()) return
                CoroutineScope(Dispatchers.IO).launch { persistUrl(prefs, pathAndHash) }
            }
            @JavascriptInterface
            fun saveBlobData(dataUrl: String, mimeType: String, fileName: String) {
                CoroutineScope(Dispatchers.IO).launch { persistBlobData(dataUrl, this@CodexWebViewActivity, fileName) }
            }
            @JavascriptInterface
            fun getPendingImage(): String {
                // Read-and-clear: each pending image is handed out once, and later calls or a
                // collected WebView get "".
                val wv = webViewRef?.get() ?: return ""
                val img = wv.pendingImageB64
                wv.pendingImageB64 = ""
                return img
            }
            @JavascriptInterface
            fun getPendingImageMime(): String = webViewRef?.get()?.pendingImageMime ?: "image/png"
            @JavascriptInterface
            fun getClipboardImage(): String {
                try {
                    val clipboard = getSystemService(android.content.ClipboardManager::class.java) ?: return ""
                    val clip = clipboard.primaryClip ?: return ""
                    // Returns the first clip item whose content URI resolves to an image MIME, as
                    // a data URL such as "data:image/png;base64,…"; text-only clips, unreadable
                    // streams or any exception give "".
                    for (i in 0 until clip.itemCount) {
                        val uri = clip.getItemAt(i).uri ?: continue
                        val mime = contentResolver.getType(uri) ?: continue
                        if (!mime.startsWith("image/")) continue
                        val input = contentResolver.openInputStream(uri) ?: continue
                        val bytes = input.use { it.readBytes() }
                        return "data:$mime;base64,${android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)}"
                    }
                } catch (_: Exception) {}
                return ""
            }
        }, "AndroidBridge")

        wv.webViewClient = CodexWebViewClient(Uri.parse(url), isCodex, prefs, this@CodexWebViewActivity)
        // Blob URLs exist only inside the page, so the page fetches the blob by XHR, turns it into
        // a data URL with FileReader and passes it back through AndroidBridge.saveBlobData. Other
        // URLs go to an external app.
        wv.setDownloadListener { blobUrl, _, contentDisposition, mimetype, _ ->
            if (blobUrl.startsWith("blob:")) {
                // Escapes the name for a single-quoted JS string. Backslashes are doubled first so
                // that the backslash added before a quote is not doubled again: O'Brien.txt
                // becomes O\'Brien.txt.
                val safeName = URLUtil.guessFileName(blobUrl, contentDisposition, mimetype)
                    .replace("\\", "\\\\").replace("'", "\\'")
                wv.evaluateJavascript("""
                    (function(){
                        var x=new XMLHttpRequest();x.open('GET','${blobUrl}',true);x.responseType='blob';
                        x.onload=function(){
                            var r=new FileReader();r.onloadend=function(){
                                AndroidBridge.saveBlobData(r.result,'${mimetype}',
                                    '${safeName}');
                            };r.readAsDataURL(x.response);
                        };x.send();
                    })();
                """.trimIndent(), null)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(blobUrl)))
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; the app bar takes the status-bar insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val prefs = (applicationContext as PriviMexApp).preferencesManager

        // Resolve target URL
        val baseUrl = intent.getStringExtra("url") ?: "http://localhost:18923/"
        val savedPath = if (baseUrl.contains(":18923")) runBlocking { lastPath(prefs) } else ""
        val resolvedTargetUrl = if (savedPath.isNotBlank() && baseUrl.endsWith("/")) {
            baseUrl.trimEnd('/') + savedPath
        } else baseUrl

        // Handle back navigation: WebView history, then exit
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Steps back through page history first and closes the screen only when there is none.
            override fun handleOnBackPressed() {
                val wv = webViewRef?.get()
                if (wv != null && wv.canGoBack()) {
                    wv.goBack()
                } else {
                    finish()
                }
            }
        })

        setContent {
            PriviMexTheme {
                var appBarColor by remember { mutableStateOf(Color(0xFF0D1117)) }
                var pageTitle by remember { mutableStateOf(intent.getStringExtra("title") ?: "Codex Runtime") }
                // Keyed by the intent URL, while setBaseUrlCheck uses the resolved one; appending
                // a path leaves host and port unchanged, so both give the same key.
                val retainKey = baseUrlKey(baseUrl)

                val wv = remember {
                    val activity = this@CodexWebViewActivity
                    // Removed from the map so that only this composition owns the view until it is
                    // parked again.
                    val retained = retainedWebViews.remove(retainKey)
                    val view = retained ?: PasteAwareWebView(activity).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowFileAccess = true
                        setBaseUrlCheck(baseUrlKey(resolvedTargetUrl))
                    }
                    // The clients hold this Activity, so a retained WebView gets them again
                    setupWebViewClients(view, resolvedTargetUrl, prefs) { title -> pageTitle = title }
                    // A reused view keeps its page and history, so only a newly built one loads
                    // the target.
                    if (retained == null && resolvedTargetUrl.isNotBlank()) {
                        view.loadUrl(resolvedTargetUrl)
                    }
                    view
                }
                // The same remembered instance is stored again on every recomposition.
                webViewRef = WeakReference(wv)

                DisposableEffect(Unit) {
                    onDispose {
                        (wv.parent as? android.view.ViewGroup)?.removeView(wv)
                        // isFinishing is false during a configuration-change recreation, which is
                        // when the view is parked rather than destroyed.
                        if (!isFinishing) {
                            // WebView stays alive for reuse on next Activity creation
                            retainedWebViews[retainKey] = wv
                        } else {
                            wv.destroy()
                        }
                    }
                }

                Column(Modifier.fillMaxSize()) {
                    TopAppBar(
                        title = { Text(pageTitle) },
                        navigationIcon = { IconButton(onClick = { finish() }) { Icon(Icons.Default.ArrowBack, null) } },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = appBarColor),
                        windowInsets = WindowInsets.statusBars
                    )
                    // The factory hands over the remembered instance instead of building a view.
                    AndroidView(
                        factory = { wv },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
