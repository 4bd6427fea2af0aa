// Stand-in for the TUN-to-SOCKS bridge (hev-socks5-tunnel), a native library. It takes the TUN
// descriptor and the core's local SOCKS port as the real bridge would, and holds them while it
// runs; it moves no packets.
package cosmos.core

object TunBridge {
    @Volatile
    var running = false
        private set
    var socksPort = 0
        private set

    fun start(fd: Int, socksPort: Int, mtu: Int) {
        require(fd >= 0) { "No TUN descriptor" }
        require(mtu > 0 && socksPort in 1..65_535)
        this.socksPort = socksPort
        running = true
    }

    fun stop() {
        running = false
    }
}
