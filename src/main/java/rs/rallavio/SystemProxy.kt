package rs.rallavio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.Proxy
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Reads the proxy Android is configured with.
 */

object SystemProxy {

    data class Setting(val proxy: String?, val exclusions: String)

    /**
     * Any failure while reading gives no proxy and no exclusions. A missing service or proxy also
     * gives a null proxy.
     */
    fun read(context: Context): Setting = runCatching {
        val proxy = context.getSystemService(ConnectivityManager::class.java)?.defaultProxy
        Setting(describe(proxy?.host, proxy?.port ?: -1, proxy?.pacFileUrl?.toString()),
            exclusions(proxy?.exclusionList))
    }.getOrDefault(Setting(null, ""))

    // A PAC file wins; otherwise host:port with IPv6 hosts bracketed, or null when the host or port is missing or invalid.
    internal const val PAC = "pac"

    /**
     * For example ("::1", 8080, null) gives "[::1]:8080", ("h", 0, null) gives null, and any
     * non-empty PAC gives "pac" whatever the host.
     */
    internal fun describe(host: String?, port: Int, pac: String?): String? = when {
        !pac.isNullOrEmpty() -> PAC
        host.isNullOrBlank() || port !in 1..65535 -> null
        host.contains(':') && !host.startsWith('[') -> "[$host]:$port"
        else -> "$host:$port"
    }

    /**
     * For example [" a ", "", "b"] gives "a,b", and null gives an empty string.
     */
    internal fun exclusions(list: Array<String>?) =
        list.orEmpty().map(String::trim).filter(String::isNotEmpty).joinToString(",")

    /**
     * Reports the system proxy now and whenever it changes, heard from the proxy broadcast
     * and from the default network callback.
     */
    class Watcher(private val context: Context, private val onChange: (Setting) -> Unit) {

        fun start() {
            tell() // report the current setting right away
            runCatching {
                ContextCompat.registerReceiver(context, receiver, IntentFilter(Proxy.PROXY_CHANGE_ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED)
                // Set only after registering succeeds, so stop unregisters only what was
                // registered.
                receiving = true
            }.onFailure { Log.w("rallavio", "Proxy changes won't be followed (broadcast): $it") }
            runCatching {
                context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
                calling = true
            }.onFailure { Log.w("rallavio", "Proxy changes won't be followed (network): $it") }
        }

        fun stop() {
            if (receiving) runCatching { context.unregisterReceiver(receiver) }
            if (calling) runCatching {
                context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
            }
            // Failures to unregister are ignored, and the flags are cleared so a repeated stop
            // does nothing.
            receiving = false; calling = false
        }

        private var receiving = false
        private var calling = false

        // Synchronized since the broadcast and the network callback may call it from different threads.
        @Synchronized
        private fun tell() {
            // A throwing listener is logged rather than thrown into the broadcast or the callback.
            runCatching { onChange(read(context)) }
                .onFailure { Log.w("rallavio", "The system proxy couldn't be told: $it") }
        }

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = tell()
        }
        private val callback = object : ConnectivityManager.NetworkCallback() {
            // A new default network, or a change to its link properties, may bring a different
            // proxy.
            override fun onAvailable(network: Network) = tell()
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = tell()
        }
    }
}
