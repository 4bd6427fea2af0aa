// Plays Android's part for the app under Robolectric, which records started services without running
// them: it creates and starts each service the app starts, destroys each one that stops, lists the
// running ones where ActivityManager.getRunningServices reads them, answers a new network callback
// with the network in use, and lets the main looper's clock follow real time while background work
// finishes. Used by tests and the start example only.
package cosmos.host

import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private val running = linkedMapOf<String, ServiceController<out Service>>()
    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private var starts = 0

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** The services of the app now running, by class name. */
    fun runningServices(): Set<String> = running.keys

    /** Forgets the services and the tunnel of an earlier test; each test has its own application. */
    fun reset() {
        running.clear()
        answered.clear()
        ShadowVpnServiceBuilder.last = null
    }

    /** Runs what is due on the main looper and the services the app started or stopped meanwhile. */
    fun step(millis: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            start(intent)
        }
        val stopped = mutableListOf<ServiceController<out Service>>()
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            running.remove(intent.component?.className)?.let(stopped::add)
        }
        running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { stopped += running.remove(it.key)!! }
        // A stopping service leaves the running list before it is destroyed, as on a device.
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(running.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
        })
        stopped.forEach { it.destroy() }
        // Android answers a new default-network callback with the network in use.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        connectivity.activeNetwork?.let { network ->
            shadowOf(connectivity).networkCallbacks.filter(answered::add).forEach { it.onAvailable(network) }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val name = requireNotNull(intent.component).className
        val controller = running[name]?.withIntent(intent)
            ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { running[name] = it }
        controller.startCommand(0, ++starts)
    }

    /** Steps [stepMillis] of device time at a time until [condition] holds, failing after [timeoutMillis] of real time. */
    fun await(timeoutMillis: Long = 15_000, stepMillis: Long = 20, seen: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            step(stepMillis)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting; seen: ${seen()}" }
            Thread.sleep(20)
        }
    }
}
