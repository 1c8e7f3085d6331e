package app.privimex.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/**
 * WebView that accepts images committed by the keyboard (clipboard strip, stickers): it keeps the image as
 * [pendingImageB64] / [pendingImageMime] and fires a paste event in the page, which reads it through
 * AndroidBridge.getPendingImage().
 */
class PasteAwareWebView(context: Context) : WebView(context) {
    @Volatile var pendingImageB64: String = ""
    @Volatile var pendingImageMime: String = "image/png"
    /**
     * Null turns the page check off.
     */
    private var baseUrlKey: String? = null

    /** Takes images only while the page is on [key] ("host:port"), the page that has the bridge. */
    fun setBaseUrlCheck(key: String) {
        baseUrlKey = key
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        // The returned Boolean tells the keyboard whether the image was taken.
        return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ -> takeImage(info, flags) }
    }

    private fun takeImage(info: InputContentInfoCompat, flags: Int): Boolean {
        val page = Uri.parse(url ?: return false)
        // Uri.port is -1 when the URL has no explicit port, so such a page only matches a key
        // ending in ":-1".
        if (baseUrlKey != null && "${page.host}:${page.port}" != baseUrlKey) return false
        if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            runCatching { info.requestPermission() }
        }
        val bytes = runCatching {
            context.contentResolver.openInputStream(info.contentUri)?.use { it.readBytes() }
        }.getOrNull()
        // Released once the bytes are read or the read has failed, since the base64 copy no longer
        // needs the grant.
        info.releasePermission()
        if (bytes == null) return false
        pendingImageMime = info.description.getMimeType(0) ?: "image/png"
        // NO_WRAP keeps the data on one line for the script's atob.
        pendingImageB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        evaluateJavascript(PASTE_SCRIPT, null)
        return true
    }

    private companion object {
        /**
         * Example: MIME type image/png names the file pasted.png; an empty pending image makes the
         * script return without firing an event.
         */
        const val PASTE_SCRIPT = """(function(){var m=AndroidBridge.getPendingImageMime();var b=AndroidBridge.getPendingImage();if(!b)return;
var s=atob(b),a=new Uint8Array(s.length);for(var i=0;i<s.length;i++)a[i]=s.charCodeAt(i);
var d=new DataTransfer();d.items.add(new File([a],'pasted.'+m.split('/')[1],{type:m}));
(document.activeElement||document.body).dispatchEvent(new ClipboardEvent('paste',{clipboardData:d,bubbles:true,cancelable:true}));})();"""
    }
}
