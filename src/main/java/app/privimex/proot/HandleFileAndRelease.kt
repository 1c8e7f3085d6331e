/*
 * Handles a request file, then frees id from processingIds even if handling throws.
 */
package app.privimex.proot

import java.io.File

private fun DeviceBridge.handleFileAndRelease(file: File, id: String) {
    try {
        handleRequest(file, id)
    } finally {
        processingIds.remove(id)
    }
}
