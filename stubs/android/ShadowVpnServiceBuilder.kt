// Stand-in for the TUN device under Robolectric, which has none: VpnService.Builder's address, route
// and DNS calls need hidden framework methods (InetAddress.parseNumericAddress) that the JVM lacks,
// and establish() needs the system's VPN service. This shadow records what the app asks for and
// returns a real descriptor (a temporary file). Tests and the start example register it through
// robolectric.properties; the app's own code never names it.
package cosmos.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()
    /** Not named mtu: its setter would clash with setMtu below, which Robolectric looks up by name. */
    var tunnelMtu = 0

    @Implementation
    fun setMtu(value: Int): VpnService.Builder = builder.also { tunnelMtu = value }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = this
        return ParcelFileDescriptor.open(File.createTempFile("cosmos-tun", ".dev"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder of the last tunnel established. */
        var last: ShadowVpnServiceBuilder? = null
    }
}
