/*
 * Shows a WhatsApp linking dialog whose body is chosen from the given state, turning the QR
 * payload into a bitmap through qrImageBitmap. The payload is either a data:image URL, decoded as
 * a picture, or any other text, which ZXing encodes as a QR code.
 */
package app.privimex.ui.component

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.privimex.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** WhatsApp linking dialog (dashboard and settings): loading, the QR to scan, connected, or the error. */
@Composable
fun WhatsAppQrDialog(qrData: String?, error: String?, connected: Boolean, onDismiss: () -> Unit) {
    // Keyed on qrData so the bitmap is built once per payload rather than on every recomposition;
    // a null or undecodable payload leaves it null.
    val qrImage = remember(qrData) { qrData?.let(::qrImageBitmap) }
    val title = stringResource(R.string.dashboard_whatsapp_qr_title)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The first match wins: connected beats an error, and an error beats a ready QR,
                // so a stale QR is hidden once error is set. With none of them, the spinner shows.
                when {
                    connected -> Text(stringResource(R.string.whatsapp_connected))
                    error != null -> Text(
                        stringResource(R.string.dashboard_whatsapp_qr_error, error),
                        color = MaterialTheme.colorScheme.error,
                    )
                    qrImage != null -> {
                        Image(bitmap = qrImage, contentDescription = title, modifier = Modifier.size(240.dp))
                        Text(stringResource(R.string.dashboard_whatsapp_qr_instruction), textAlign = TextAlign.Center)
                    }
                    else -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.whatsapp_qr_loading))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_model_close)) }
        },
    )
}

/** Decodes a `data:image/...;base64,` QR picture, or draws [data] as a QR code. */
internal fun qrImageBitmap(data: String, size: Int = 512): ImageBitmap? = runCatching {
    val bitmap = if (data.startsWith("data:image/")) {
        // Only the text after the first comma is decoded; the header is not checked beyond the
        // data:image/ prefix.
        val bytes = Base64.decode(data.substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } else {
        // A margin of 1 leaves a one-module quiet border inside the size-by-size matrix.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Fills row by row: with size 512, i = 513 reads column 1, row 1. Set modules become
        // opaque black and the rest become -1, which is opaque white.
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) 0xFF000000.toInt() else -1 }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
    // Any exception from decoding or encoding ends as null through runCatching, and the dialog
    // then keeps showing the spinner.
    bitmap.asImageBitmap()
}.getOrNull()
