/*
 * Brings up a TUN interface for the chosen server and starts ProxyCore with the config from
 * CoreServiceManager. TunBridge then joins the two through the local SOCKS port. onStartCommand
 * restarts a running core and reports start success or failure. stopCore tears things down in the
 * reverse order of startVpn and is shared by restart, stop, revoke and destroy. A receiver
 * registered for the service's whole life answers state queries and stop requests, and a
 * default-network callback feeds CosmosNetworkRecovery while the tunnel is up.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.CosmosNetworkRecovery
import com.belvetec.ang.util.CosmosReconnectStatus
import com.belvetec.ang.util.CosmosRoutingPolicy
import com.belvetec.ang.util.CosmosTunnelRecoveryProbe
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import cosmos.core.ProxyCore
import cosmos.core.TunBridge

/**
 * The VPN: a TUN interface whose traffic the bridge hands to the proxy core's local SOCKS port.
 * It answers the screens' messages (state on register, stop) and reports network recovery.
 */
class CoreVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var core: ProxyCore? = null
    /**
     * Server id of the running tunnel, sent to the screens on register.
     */
    private var guid = ""
    /**
     * Set only by stopVpn, so onDestroy announces STOP_SUCCESS only after a requested stop or a
     * revoke.
     */
    private var stopping = false
    /**
     * Main-thread handler that runs the recovery's delayed actions.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * schedule posts the action after the delay and returns a function that removes that post;
     * status updates reach the screens under CosmosReconnectStatus.MESSAGE.
     */
    private val recovery = CosmosNetworkRecovery(
        schedule = { delay, action -> Runnable(action).let { handler.postDelayed(it, delay); { handler.removeCallbacks(it) } } },
        probe = CosmosTunnelRecoveryProbe::start,
        emit = { status -> MessageUtil.sendMsg2UI(this, CosmosReconnectStatus.MESSAGE, status) },
    )

    private val messages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(MessageUtil.EXTRA_KEY, 0)) {
                // Running means there is a live core; guid names its server.
                CoreServiceManager.MSG_REGISTER_CLIENT -> if (core?.running == true) {
                    MessageUtil.sendMsg2UI(this@CoreVpnService, CoreServiceManager.MSG_STATE_RUNNING, guid)
                } else {
                    MessageUtil.sendMsg2UI(this@CoreVpnService, CoreServiceManager.MSG_STATE_NOT_RUNNING, "")
                }
                CoreServiceManager.MSG_STOP -> stopVpn()
                // A message with the reconnect code rereads the preference, which defaults to on,
                // and switches recovery accordingly.
                CosmosReconnectStatus.MESSAGE -> recovery.setEnabled(MmkvManager.decodeSettingsBool(CosmosReconnectStatus.PREFERENCE, true))
            }
        }
    }

    /**
     * Networks are passed on as strings; the validated capability tells recovery whether the
     * system has confirmed that the network works.
     */
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = recovery.available(network.toString())
        override fun onLost(network: Network) = recovery.lost(network.toString())
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            recovery.capabilities(network.toString(), capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        // API 33 added the not-exported flag, so only this app's own broadcasts reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(messages, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(messages, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the extra, the stored selection is used.
        val server = intent?.getStringExtra(CoreServiceManager.EXTRA_GUID) ?: MmkvManager.getSelectServer().orEmpty()
        // A start while running tears the old tunnel down first, so switching servers reuses this
        // service.
        if (core?.running == true) stopCore()
        try {
            startVpn(server)
            MessageUtil.sendMsg2UI(this, CoreServiceManager.MSG_STATE_START_SUCCESS, server)
        } catch (e: Exception) {
            LogUtil.e(TAG, "VPN start failed", e)
            stopCore()
            MessageUtil.sendMsg2UI(this, CoreServiceManager.MSG_STATE_START_FAILURE, "")
            stopSelf()
        }
        // START_NOT_STICKY: the system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun startVpn(server: String) {
        // The config is built before the interface, so a bad profile fails before any TUN exists.
        val config = CoreServiceManager.coreConfig(server)
        val addresses = CoreServiceManager.interfaceAddresses()
        val plan = CosmosRoutingPolicy.appPlan(this)
        val mtu = CoreServiceManager.mtu()
        // Routes all IPv4 and IPv6 traffic into the tunnel; the session name is the server title,
        // or Cosmos when the title is blank.
        val builder = Builder()
            .setSession(MmkvManager.decodeServerConfig(server)?.remarks.orEmpty().ifBlank { "Cosmos" })
            .setMtu(mtu)
            .addAddress(addresses.ipv4Client, 30)
            .addRoute("0.0.0.0", 0)
            .addAddress(addresses.ipv6Client, 126)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
        // If both lists are non-empty, VpnService.Builder throws and the start fails.
        plan.allowed.forEach { builder.addAllowedApplication(it) }
        plan.disallowed.forEach { builder.addDisallowedApplication(it) }
        // establish returns null when VPN permission hasn't been granted.
        val descriptor = checkNotNull(builder.establish()) { "VPN permission missing" }
        tun = descriptor
        // The core starts before the bridge that forwards to its SOCKS port.
        core = ProxyCore(config).also { it.start() }
        // Publishing the core lets CoreServiceManager measure delay through it.
        CoreServiceManager.runningCore = core
        // The bridge gets the raw fd along with the same port and MTU as the config and the
        // interface.
        TunBridge.start(descriptor.fd, CoreServiceManager.socksPort(), mtu)
        guid = server
        // Recovery follows the reconnect preference, which is on by default.
        recovery.start(MmkvManager.decodeSettingsBool(CosmosReconnectStatus.PREFERENCE, true))
        // If registration fails, the tunnel runs without network callbacks.
        runCatching { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network) }
    }

    private fun stopCore() {
        // Runs on every stop, even when no callback was registered, so errors from unregistering
        // are ignored.
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network) }
        recovery.stop()
        TunBridge.stop()
        core?.stop()
        core = null
        // Clearing the shared reference makes delay checks return -1 once stopped.
        CoreServiceManager.runningCore = null
        runCatching { tun?.close() }
        tun = null
    }

    /** Stops the tunnel; the screens hear of it once the service is gone (onDestroy). */
    private fun stopVpn() {
        stopCore()
        stopping = true
        stopSelf()
    }

    /**
     * Called when VPN rights are revoked; it stops the same way as a requested stop, so the
     * screens get STOP_SUCCESS.
     */
    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        // Repeats stopCore for ends that skip stopVpn, such as a failed start or the system
        // destroying the service.
        stopCore()
        if (stopping) MessageUtil.sendMsg2UI(this, CoreServiceManager.MSG_STATE_STOP_SUCCESS, "")
        runCatching { unregisterReceiver(messages) }
        // Drops pending recovery posts so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private companion object {
        const val TAG = "site.procosmos.android"
    }
}
