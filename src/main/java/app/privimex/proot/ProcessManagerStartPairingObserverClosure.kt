package app.privimex.proot

import android.os.FileObserver
import java.io.File

/** Refreshes pairing requests when a file whose name contains "pairing" changes. */
class ProcessManagerStartPairingObserverClosure internal constructor(
    file: File,
    mask: Int,
    private val manager: ProcessManager
) : FileObserver(file, mask) {
    /**
     * Runs on the observer's background thread, not the main thread.
     */
    override fun onEvent(event: Int, path: String?) {
        // Null paths never refresh; matching is case-sensitive.
        if (path != null && path.contains("pairing")) {
            manager.refreshPairingRequests()
        }
    }
}
