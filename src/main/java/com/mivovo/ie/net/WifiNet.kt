package com.mivovo.ie.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.mivovo.ie.core.LiveLink
import java.io.IOException
import java.net.DatagramSocket
import java.net.URL
import java.net.URLConnection

object WifiNet {
    /**
     * Current wifi Network, or null when no wifi network is known.
     */
    @Volatile
    var network: Network? = null
        private set

    /**
     * Bumps whenever the wifi network is lost or replaced by a different one,
     * so callers can detect that the network changed in between.
     */
    @Volatile
    var gen: Int = 0
        private set

    /** Wifi link transitions; true = up, false = gone. */
    @Volatile
    var onChange: ((Boolean) -> Unit)? = null

    private var started = false

    /**
     * Register wifi (pinned) + default network callbacks. Idempotent.
     */
    fun start(ctx: Context) {
        synchronized(this) {
            // The flag is set before the service lookup, so a failed lookup is never retried.
            if (started) return
            started = true
        }
        val app = ctx.applicationContext
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return

        runCatching {
            // Seed from networks already up so open and bind work before the first callback; gen
            // is not bumped.
            network = cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }

        // Match wifi networks even when they have no internet access.
        runCatching {
            val wifi = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(wifi, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    // Repeated onAvailable for the current network is ignored, so gen only bumps
                    // on a real change.
                    if (n != network) {
                        network = n
                        gen++
                        Log.i("ie-net", "wifi available net=$n gen=$gen")
                        onChange?.invoke(true)
                    }
                }

                override fun onLost(n: Network) {
                    // Losing a network that was already replaced is ignored, so the newer network
                    // stays pinned.
                    if (n == network) {
                        network = null
                        gen++
                        Log.i("ie-net", "wifi lost net=$n gen=$gen")
                        onChange?.invoke(false)
                    }
                }
            })
        }
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) = LiveLink.kick()
            })
        }
    }

    /**
     * Open a connection pinned to wifi when a pinned network exists;
     * otherwise a plain default-route connection.
     */
    @Throws(IOException::class)
    fun open(url: URL): URLConnection {
        // Read the volatile once so a concurrent loss between the null check and the use cannot
        // turn it null.
        val pinned = network
        if (pinned != null) {
            // If opening through the wifi network throws, the return is skipped and the connection
            // falls back to the default route.
            runCatching { return pinned.openConnection(url) }
        }
        return url.openConnection()
    }

    /** Bind a UDP socket to the pinned wifi network; no-op if none. */
    fun bind(s: DatagramSocket) {
        val n = network ?: return
        // A failed bind is swallowed and the socket keeps the default route.
        runCatching { n.bindSocket(s) }
    }
}
