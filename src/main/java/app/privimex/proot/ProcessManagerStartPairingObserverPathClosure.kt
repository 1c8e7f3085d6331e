package app.privimex.proot

import android.os.FileObserver

/** Refreshes pairing requests when a file under the given path whose name contains "pairing" changes. */
class ProcessManagerStartPairingObserverPathClosure internal constructor(
    mask: Int,
    private val manager: ProcessManager,
    targetPath: String?
) : FileObserver(targetPath, mask) {
    override fun onEvent(event: Int, path: String?) {
        if (path != null && path.contains("pairing")) {
            manager.refreshPairingRequests()
        }
    }
}
