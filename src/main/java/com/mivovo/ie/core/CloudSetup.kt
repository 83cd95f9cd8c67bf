package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Gives a device its cloud link: reads the cloud connection a locally reachable device reports,
 * and when it is missing or points at another thing or home, fetches a certificate for the device
 * from the cloud and installs it, or just tells the device its home id.
 */
object CloudSetup {

    private const val TAG = "ie-cloudsetup"

    /** How long to wait before asking a device to set up its cloud link again. */
    private const val RETRY_MS = 10 * 60_000L
    /** How long to wait before telling a device its home again. */
    private const val HOME_RETRY_MS = 20_000L
    /** How long to wait before relaying a device's home through the cloud again. */
    private const val RELAY_MS = 2 * 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** When each device was last asked to set up or told its home, so failures are not retried too often. */
    private val triedAt = ConcurrentHashMap<String, Long>()
    /** When each device was last told its home through the cloud. */
    private val relayAt = ConcurrentHashMap<String, Long>()

    /**
     * For a phone that can manage the home, asks the cloud to relay a signed "home" request to each
     * of the given devices that are not bound yet. Own devices with a key only, spaced out per device.
     */
    fun relayHomes(home: String, unbound: Collection<String>) {
        if (!Sharing.state.value.canManage) return
        val now = System.currentTimeMillis()
        for (id in unbound) {
            val dev = HomeStore.device(id) ?: continue
            if (dev.share != null || dev.waiting || dev.key.isEmpty()) continue
            // A device never relayed counts from 0, so its first relay always goes out.
            if (now - (relayAt[id] ?: 0L) < RELAY_MS) continue
            // Stamped before the request, so a failed relay also waits RELAY_MS.
            relayAt[id] = now
            scope.launch {
                val path = Ie1.signed(dev.key, "/ie/cloud", listOf("op" to "home", "home" to home), acc = dev.acc)
                val r = runCatching {
                    CloudApi.post("/homes/$home/relay/$id", JSONObject().put("path", path))
                }.getOrNull()
                // A failed post is logged as "no answer", not thrown.
                Log.i(TAG, "${dev.name}: told its home through the cloud -> ${r?.code ?: "no answer"}")
            }
        }
    }

    /**
     * Inspect a device's reported cloud connection and repair it when wrong. Cheap to call on every
     * status result: it only acts when there is something to fix.
     */
    fun consider(d: SavedDevice, host: String, info: JSONObject) {
        val cloud = info.optJSONObject("cloud") ?: return
        // Only a device reached directly, owned and not waiting, is serviced here.
        if (CloudLink.isCloud(host) || d.waiting || d.share != null) return
        val ble = Ble.isBle(host)
        val account = Cloud.currentHomeId() ?: return

        val thing = CloudLink.thingOf(d.id)
        // Up as the right thing on this home, listed but not yet known as a cloud device.
        val bound = cloud.optInt("up") == 1 &&
            cloud.optString("thing", d.id) == thing &&
            cloud.optString("home") == account &&
            Cloud.listedDevs.contains(d.id) && !Cloud.cloudDevs.contains(d.id)

        // This refresh runs even for phones that cannot manage the home.
        if (bound) Cloud.refreshBound()

        if (!Sharing.state.value.canManage || !Cloud.listedDevs.contains(d.id)) return

        val needSetup = !(cloud.optInt("on") == 1 && cloud.optString("thing", d.id) == thing)
        // needHome applies only when no setup is needed, and a bound device is told its home again
        // even though the reported home already matches.
        val needHome = !needSetup && (cloud.optString("home") != account || bound)
        if (needSetup || needHome) {
            // A certificate cannot be installed over BLE.
            if (!needSetup || !ble) {
                val interval = if (needSetup) RETRY_MS else HOME_RETRY_MS
                val now = System.currentTimeMillis()
                // One timestamp serves both kinds of attempt, so a home sent at time t also holds
                // off a setup until t + 10 min, while a setup at t holds off a home only until t +
                // 20 s.
                if (now - (triedAt[d.id] ?: 0L) >= interval) {
                    // Stamped before launching, so repeated status results cannot start parallel
                    // attempts, and a failed attempt still waits its full interval.
                    triedAt[d.id] = now
                    scope.launch {
                        runCatching {
                            if (needSetup) setUp(d, host, account, thing) else tellHome(d, host, account)
                        }.onFailure { Log.w(TAG, "${d.name}: ${it.message}") }
                    }
                }
            }
        }
    }

    /**
     * Obtain a certificate from the cloud for the device's CSR and install it on the device together
     * with the broker host, its thing and its home id.
     */
    private suspend fun setUp(d: SavedDevice, host: String, account: String, thing: String) {
        // 1. Ask the device for a CSR.
        val csrPath = Ie1.signed(d.key, "/ie/cloud", listOf("op" to "csr"), acc = d.acc)
        val csrResp = Lan.get(host, csrPath, 3000, 8000)
        // A body that is not JSON, or has no csr field, yields an empty string and fails the check
        // below.
        val csr = csrResp.body?.let { runCatching { JSONObject(it).optString("csr") }.getOrNull().orEmpty() }.orEmpty()
        if (csrResp.code != 200 || !csr.contains("BEGIN CERTIFICATE REQUEST")) {
            Log.i(TAG, "${d.name}: no CSR (${csrResp.code})"); return
        }

        // 2. Have the cloud sign that CSR for this device's id.
        val cert = CloudApi.post("/devices/${d.id}/cert", JSONObject().put("csr", csr))
        // A 409 comes with no certificate, so only the home id is sent.
        if (cert.code == 409) {
            // No certificate to install: at least tell the device its home id.
            Log.i(TAG, "${d.name}: ${cert.body.optString("error")} -> telling it its home")
            tellHome(d, host, account); return
        }
        val pem = cert.body.optString("cert"); val brokerHost = cert.body.optString("host")
        if (cert.code != 200 || pem.isEmpty() || brokerHost.isEmpty()) {
            Log.i(TAG, "${d.name}: no certificate (${cert.code} ${cert.body.optString("error")})"); return
        }
        // The thing from the cloud wins; the locally derived one is the fallback.
        val serverThing = cert.body.optString("thing").ifEmpty { thing }

        // 3. Hand the device the certificate, the broker host, its thing and its home id.
        val setPath = Ie1.signed(
            d.key, "/ie/cloud",
            listOf("op" to "set", "host" to brokerHost, "cert" to pem, "thing" to serverThing, "home" to account),
            acc = d.acc,
        )
        val set = Lan.get(host, setPath, 3000, 8000)
        Log.i(TAG, "${d.name}: cloud link set up as $serverThing -> ${set.code} ${set.body?.take(60)}")
    }

    /** Tell a device its home id. */
    private suspend fun tellHome(d: SavedDevice, host: String, account: String) {
        val path = Ie1.signed(d.key, "/ie/cloud", listOf("op" to "home", "home" to account), acc = d.acc)
        val resp = Lan.get(host, path, 3000, 8000)
        Log.i(TAG, "${d.name}: told its home -> ${resp.code} ${resp.body?.take(60)}")
    }
}
