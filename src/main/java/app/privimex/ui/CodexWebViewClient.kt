/*
 * For each navigation, decides whether the WebView loads it or another app opens it. For Codex, it
 * also saves every visited path on the base host and port through persistUrl so that lastPath can
 * resume there.
 */
package app.privimex.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.privimex.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps navigation on the base host and port inside the WebView and opens other links outside;
 * for Codex it saves the current path so the next open resumes there.
 */
class CodexWebViewClient(
    private val baseUri: Uri,
    private val isCodex: Boolean,
    private val prefs: PreferencesManager,
    private val activity: Activity,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url
        // Returning false lets the WebView load the URL; the scheme is not compared, so http and
        // https on the same host and port both stay inside.
        if (target.scheme in inPageSchemes || isBaseOrigin(target)) return false
        // runCatching swallows the failure when no app handles the link; true is returned either
        // way, so the WebView never loads it.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, target)) }
        return true
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val uri = Uri.parse(url ?: return)
        if (!isCodex || !isBaseOrigin(uri)) return
        // Example: a visit to /c/42?x=1#m on the base origin is saved as /c/42?x=1#m, still
        // URL-encoded.
        val pathAndHash = (uri.encodedPath ?: "/") +
            (uri.encodedQuery?.let { "?$it" } ?: "") +
            (uri.encodedFragment?.let { "#$it" } ?: "")
        CoroutineScope(Dispatchers.IO).launch { persistUrl(prefs, pathAndHash) }
    }

    private fun isBaseOrigin(uri: Uri) = uri.host == baseUri.host && uri.port == baseUri.port

    private companion object {
        val inPageSchemes = setOf("about", "data", "blob", "javascript")
    }
}
