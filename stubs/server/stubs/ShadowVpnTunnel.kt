// Stands in for the device's VPN facility: Robolectric's VPN manager hands out no tunnel, so establish() opens a plain file as the tunnel.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnTunnel {
    /**
     * Never null, unlike Android, which returns null when the app is not prepared.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
