package app.privimex.ui

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import app.privimex.data.PreferencesManager
import java.io.File
import kotlinx.coroutines.flow.first

/** Saves the Codex page's path (with query and hash) as the lastWebviewPath preference. */
suspend fun persistUrl(prefs: PreferencesManager, pathAndHash: String) {
    prefs.setLastWebviewPath(if (pathAndHash.startsWith("/")) pathAndHash else "/$pathAndHash")
}

/** The Codex path saved by [persistUrl], or "" when none. */
suspend fun lastPath(prefs: PreferencesManager): String = prefs.lastWebviewPath.first()

/** Writes the decoded bytes of a `data:` URL to Downloads as [fileName]; returns the new file's Uri, or null. */
fun persistBlobData(dataUrl: String, context: Context, fileName: String): Uri? = runCatching {
    val header = dataUrl.substringBefore(',')
    val payload = dataUrl.substringAfter(',')
    val bytes = if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
    val mime = header.removePrefix("data:").substringBefore(';').ifBlank { "application/octet-stream" }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mime)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
        uri
    } else {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val file = File(dir, fileName).apply { writeBytes(bytes) }
        Uri.fromFile(file)
    }
}.getOrNull()
