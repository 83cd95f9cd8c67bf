package com.mivovo.ie.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.mivovo.ie.net.Ie1
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Tells the cloud when the phone arrives at or leaves a watched home.
 *
 *  The phone asks the home's devices on the local network whether they answer
 *  with their own id; any answer means home. A Wi-Fi network callback and a
 *  periodic worker trigger the checks.
 */
object Presence {
    private const val PREFS = "presence"
    private const val WORK = "ie-presence"
    private const val TAG = "ie-presence"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun watched(p: SharedPreferences): Set<String> =
        p.getStringSet("homes", null)?.toSet() ?: emptySet()

    /** The homes the cloud says to watch. Arms or disarms accordingly. */
    fun fromCloud(ctx: Context, pres: Set<String>) = keep(ctx, pres)

    /** Watches the current home while an enabled home-event automation for this account exists. */
    fun sync(ctx: Context, list: List<Automation>) {
        val id = Cloud.currentHomeId() ?: return
        val me = Cloud.signedInUid()
        val wanted = me != null && list.any { it.on && it.homeEvent != null && it.homeUser == me }
        val p = prefs(ctx)
        // Only the current home is added or removed; other watched homes are kept.
        keep(ctx, if (wanted) watched(p) + id else watched(p) - id)
    }

    private fun keep(ctx: Context, want0: Set<String>) {
        // Nothing is watched while signed out.
        val want = if (Cloud.signedInUid() == null) emptySet() else want0
        val p = prefs(ctx)
        val before = watched(p)
        val wasOn = p.getBoolean("on", false)
        val e = p.edit().putStringSet("homes", want).putBoolean("on", want.isNotEmpty())
        (before - want).forEach { e.remove("at.$it").remove("misses.$it") }
        e.apply()
        if (want != before) Log.i(TAG, "watching ${want.size} home(s)")
        // Disarms only if it was on before.
        if (want.isNotEmpty()) arm(ctx) else if (wasOn) disarm(ctx)
    }

    private fun intent(ctx: Context) = PendingIntent.getBroadcast(
        ctx, 7, Intent(ctx, PresenceReceiver::class.java),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun arm(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        // Unregistering first keeps this PendingIntent from being registered twice. It throws when
        // nothing is registered, which is ignored.
        runCatching { cm.unregisterNetworkCallback(intent(ctx)) }
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                intent(ctx))
        }
        // KEEP leaves the running schedule as it is when re-armed on each open. 15 minutes is the
        // shortest periodic interval WorkManager allows.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(PresenceWorker::class.java, 15, TimeUnit.MINUTES).build())
    }

    private fun disarm(ctx: Context) {
        runCatching {
            ctx.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(intent(ctx))
        }
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    /** Checks when the app opens, at most once a minute. */
    suspend fun onOpen(ctx: Context) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        if (!p.getBoolean("on", false)) return  // not watching: ignore the open
        arm(ctx)
        if (now - p.getLong("openAt", 0L) < 60_000L) return
        p.edit().putLong("openAt", now).apply()
        check(ctx, wifiUp = false)
    }

    /** Wi-Fi just came up: checks up to three times after growing waits, stopping
     *  once a device answers. */
    suspend fun wifiCame(ctx: Context) {
        // Checks run about 3, 8 and 15 seconds after the connect.
        for (wait in longArrayOf(3000, 5000, 7000)) {
            delay(wait)
            if (check(ctx, wifiUp = true)) return
        }
    }

    private fun hostsOf(ctx: Context, h: String): List<Pair<String, String>> {
        // Other homes are read from their saved file. A missing or unreadable file gives no hosts,
        // so that home is skipped.
        val saved = if (h == Cloud.currentHomeId()) HomeStore.data.value.devices
        else runCatching {
            HomeStore.parse(JSONObject(
                File(ctx.filesDir, "homes/$h/home.json").readText())).devices
        }.getOrElse { emptyList() }
        // Device id to its host without the port, at most six.
        return saved.mapNotNull { d -> d.host?.let { d.id to it.substringBefore(':') } }.take(6)
    }

    /** Asks each watched home's devices, each within 2.5 seconds, whether they
     *  answer with their own id. Any yes means home. Returns `true` when some
     *  device of some home answered. */
    suspend fun check(ctx: Context, wifiUp: Boolean): Boolean {
        // Bring the stores up before reading homes and devices.
        HomeStore.init(ctx); Cloud.init(ctx)
        val p = prefs(ctx)
        if (!p.getBoolean("on", false)) return false
        var present = false
        for (h in watched(p)) {
            val hosts = hostsOf(ctx, h)
            if (hosts.isEmpty()) {
                Log.i(TAG, "$h: no device address on this phone (open that home once): not looked at")
                continue
            }
            val anyYes = coroutineScope {
                hosts.map { (expect, ip) ->
                    async { withTimeoutOrNull(2500) {
                        // The id must match, so another device at that address counts as no. A
                        // timeout or null also counts as no.
                        Ie1.info(ip)?.optString("id") == expect
                    } == true }
                }.awaitAll().any { it }
            }
            present = present || anyYes
            step(p, h, anyYes, wifiUp)
        }
        return present
    }

    private suspend fun step(p: SharedPreferences, h: String, anyYes: Boolean,
                             wifiUp: Boolean) {
        val was = p.getString("at.$h", "unknown")
        // Any answer resets the count to 0, so the two misses must be in a row.
        val misses = if (anyYes) 0 else p.getInt("misses.$h", 0) + (if (wifiUp) 0 else 1)
        p.edit().putInt("misses.$h", misses).apply()
        val now = when {
            // A device answering means home; "away" needs two straight misses
            // outside a fresh Wi-Fi connect.
            anyYes -> "home"
            // A fresh Wi-Fi connect can miss devices that are still coming up, so those checks
            // never mark "away". Example: misses go 1, then 2 on the next periodic or app-open
            // check, and only then does the home turn "away".
            !wifiUp && misses >= 2 -> "away"
            else -> was
        }
        Log.i(TAG, "$h: a device answers: $anyYes, was $was -> $now")
        // "unknown" stays unstored while no device has answered and there are fewer than two
        // misses.
        if (now == was || now == "unknown") return
        p.edit().putString("at.$h", now).apply()
        if (was == "unknown") return  // just learned, it did not change
        // The cloud hears only real changes. A first "home" or "away" after "unknown" is saved but
        // not posted, so starting to watch a home never sends an event.
        val res = runCatching {
            CloudApi.post("/homes/$h/presence",
                JSONObject().put("e", if (now == "home") "arrive" else "leave"))
        }.getOrNull()
        Log.i(TAG, "$h: told the cloud ${if (now == "home") "arrive" else "leave"} -> ${res?.code}")
    }
}
