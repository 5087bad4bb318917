// Stand-in for the sing-box core: takes a config and the tunnel, holds them, forwards no packets.
package engine

import android.os.ParcelFileDescriptor

class PacketEngine {
    var config: String? = null
        private set
    var tunnel: ParcelFileDescriptor? = null
        private set

    val running: Boolean
        get() = tunnel != null

    fun start(config: String, tunnel: ParcelFileDescriptor) {
        this.config = config
        this.tunnel = tunnel
    }

    // Nothing is forwarded, so there are no open connections to close.
    fun closeConnections() = Unit

    fun stop() {
        config = null
        tunnel = null
    }
}
