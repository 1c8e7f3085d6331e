/*
 * One-shot location listener: the first fix is stored in holder[0], the latch is released for a
 * waiting thread, and the listener unregisters itself from lm.
 */
package app.privimex.proot

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import java.util.concurrent.CountDownLatch

internal class GetCurrentLocationListener(
    private val holder: Array<Location?>,
    private val latch: CountDownLatch,
    private val lm: LocationManager,
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // Stored before countDown so that a thread woken by await reads the location rather than
        // null.
        holder[0] = loc
        latch.countDown()
        lm.removeUpdates(this)
    }
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
