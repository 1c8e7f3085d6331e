package app.privimex.proot

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProotSetupTest {
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()

    @Test
    fun setupDownloadsAndInstallsTheReleaseRootfs() = runBlocking {
        TestRootfs.installProot(app)
        TestRootfs.serveRelease(app)
        val states = mutableListOf<SetupState>()
        val watcher = launch(Dispatchers.Unconfined) { app.setupManager.state.collect { synchronized(states) { states += it } } }
        try {
            assertTrue(app.setupManager.runSetup())
        } finally {
            watcher.cancel()
        }
        val steps = states.map { it.step }.distinct()
        assertEquals(SetupStep.COMPLETE, steps.last())
        assertTrue(steps.containsAll(listOf(SetupStep.CHECKING_PROOT, SetupStep.EXTRACTING_ROOTFS, SetupStep.VERIFYING)))
        assertEquals(states.map { it.progress }.sorted(), states.map { it.progress })
        assertTrue(app.prootManager.isRootfsInstalled())
        assertTrue(app.preferencesManager.isSetupComplete.first())
        assertTrue(File(app.prootManager.rootfsDir, "usr/local/bin/termux-toast").canExecute())
    }

    @Test
    fun setupErrorsNameTheCause() = runBlocking {
        val setup = app.setupManager
        app.prootManager.prootBinary.delete()
        assertFalse(setup.runSetup(Uri.fromFile(File(app.filesDir, "none.tar.gz"))))
        assertEquals(app.getString(R.string.setup_err_proot), setup.state.value.error)

        TestRootfs.installProot(app)
        val broken = File(app.filesDir, "broken.tar.gz").apply { writeText("not an archive") }
        assertFalse(setup.runSetup(Uri.fromFile(broken)))
        assertEquals(SetupStep.FAILED, setup.state.value.step)
        assertTrue(setup.state.value.error!!.startsWith("Setup failed: tar"))
        assertFalse(app.preferencesManager.isSetupComplete.first())
    }

    @Test
    fun executeWithResultRunsInTheRootfs() {
        val pm = ProotManager(app).apply { prootBinary.delete() }
        assertNull(pm.executeWithResult("echo hi"))
        TestRootfs.install(app)
        assertEquals(ProotResult(0, "hi", false), pm.executeWithResult("echo hi"))
        assertEquals(3, pm.executeWithResult("echo x >/root/out; exit 3")!!.exitCode)
        assertEquals("x", File(pm.rootfsDir, "root/out").readText().trim())
        assertTrue(pm.executeWithResult("sleep 5", timeoutMs = 300)!!.timedOut)
    }

    @Test
    fun bundleUpdatePolicy() = runBlocking {
        val setup = app.setupManager
        assertEquals(BundleUpdateOutcome.SKIPPED_NOT_REQUIRED, setup.updateBundleIfNeededWithPolicy().outcome)
        TestRootfs.install(app)
        val progress = mutableListOf<SetupStep>()
        assertEquals(BundleUpdateOutcome.UPDATED, setup.updateBundleIfNeededWithPolicy { progress += it.step }.outcome)
        assertEquals(SetupStep.COMPLETE, progress.last())
        assertEquals(BundleUpdateOutcome.SKIPPED_NOT_REQUIRED, setup.updateBundleIfNeededWithPolicy().outcome)

        File(app.prootManager.rootfsDir, "usr/local/bin/openclaw").delete()
        val failed = setup.updateBundleIfNeededWithPolicy(forceRefresh = true)
        assertEquals(BundleUpdateOutcome.FAILED, failed.outcome)
        assertEquals("openclaw is missing from the rootfs", failed.errorMessage)
        assertEquals(failed, setup.lastBundleUpdateFailure.value)
        File(app.prootManager.rootfsDir, ".bundle_version").delete()
        assertEquals(BundleUpdateOutcome.SKIPPED_COOLDOWN, setup.updateBundleIfNeededWithPolicy().outcome)
        assertEquals(BundleUpdateOutcome.FAILED, setup.updateBundleIfNeededWithPolicy(forceRefresh = true).outcome)
        assertEquals(
            BundleUpdateOutcome.SKIPPED_MANUAL_RETRY_EXHAUSTED,
            setup.updateBundleIfNeededWithPolicy(forceRefresh = true).outcome,
        )
        assertEquals(BundleUpdateOutcome.FAILED, setup.updateBundleIfNeededWithPolicy(force = true).outcome)

        TestRootfs.install(app)
        assertEquals(BundleUpdateOutcome.UPDATED, setup.updateBundleIfNeededWithPolicy(force = true).outcome)
        assertNull(setup.lastBundleUpdateFailure.value)
        assertEquals(BundleUpdateOutcome.SKIPPED_NOT_REQUIRED, setup.updateBundleIfNeededWithPolicy(forceRefresh = false).outcome)
    }
}
