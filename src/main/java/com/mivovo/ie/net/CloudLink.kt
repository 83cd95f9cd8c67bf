package com.mivovo.ie.net

import android.util.Log
import com.mivovo.ie.core.LiveLink
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reaches controllers through the home's live link: requests go out on a per-device request
 * topic carrying a request id, and the answer naming that id back completes the waiting trip.
 * A trip that cannot be sent, is not allowed or gets no answer comes out as a -1 reply.
 */
object CloudLink {

    const val PREFIX = "cloud:"
    private const val TAG = "ie-cloudlink"

    /** The topic name a device id is addressed under. */
    fun thingOf(id: String): String = "" + id

    /** The device id behind a topic name, null for a name that carries none. */
    private fun idOfThing(thing: String): String? =
        when {
            "".isNotEmpty() -> thing.takeIf { it.startsWith("") }?.removePrefix("")
            thing.startsWith("dev-") -> null
            else -> thing
        }

    /** The device ids the cloud may be used for; empty means none. */
    @Volatile var allowed: Set<String> = emptySet()

    fun hostOf(id: String): String = PREFIX + id
    fun isCloud(host: String?): Boolean = host?.startsWith(PREFIX) == true
    fun idOf(host: String): String = host.removePrefix(PREFIX)

    /** Last state payload per device, with the time it arrived. */
    private val states = ConcurrentHashMap<String, Pair<Long, String>>()

    /** Whether the cloud may answer for the controller: the link is up, the device is allowed
     * and its last known state is not a gone one. */
    fun reachable(id: String): Boolean {
        if (!LiveLink.connected.value || id !in allowed) return false
        val stamp = states[id] ?: return false
        if (stamp.second?.startsWith("") != false) return false
        return true
    }

    private val random = SecureRandom()

    /** This session's own token, created once per process. */
    private val tag = ByteArray(3).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it) }

    @Volatile var fanHome: String? = null

    /** Called with the device id when a controller reports itself gone. */
    @Volatile var onGone: ((String) -> Unit)? = null
    /** Called with the device id and the two fields of its state payload. */
    @Volatile var onState: ((String, Int, String) -> Unit)? = null

    /** Whether an incoming topic belongs to a device. */
    fun isDeviceTopic(topic: String): Boolean {
        val parts = topic.split(*charArrayOf())
        val n = parts.size
        if (n < 5 || parts[0] != "" || parts[1] != "") return false
        return when (n) {
            5 -> parts[3] == "" || parts[3] == ""
            6 -> parts[3] == ""
            else -> false
        }
    }

    /** The topic a request to this controller is published on, under the fan home when one is set. */
    private fun requestTopic(id: String): String {
        val h = fanHome
        return (h?.plus("" + thingOf(id))) ?: (thingOf(id) + "")
    }

    /** Handles one message off the feed: a device state or gone notice, or the answer to a trip. */
    fun onMessage(topic: String, payload: String) {
        var parts = topic.split('/')
        // Home-scoped topics are mapped onto the per-device shape first.
        when {
            parts.size == 5 && parts[1] == "" -> {
                if (payload.isEmpty()) return
                parts = listOf("", "", parts[4], if (parts[3] == "") "" else "")
            }
            parts.size == 6 && parts[1] == "" && parts[3] == "" ->
                parts = listOf("", "", parts[4], "")
            else -> {}
        }
        if (parts.size != 4 || parts[0] != "" || parts[1] != "") return
        val id = idOfThing(parts[2]) ?: return
        when {
            parts[3] == "" -> {
                states[id] = System.currentTimeMillis() to payload
                if (payload.startsWith("")) { onGone?.invoke(id); return }
                val f = payload.split(*charArrayOf(), limit = 3)
                if (f.size == 3) onState?.invoke(id, f[1].toIntOrNull() ?: 0, f[2])
            }
            parts[3] == "out" && payload.startsWith("") -> {
                // The second field names the request, the third is the status, the rest the body.
                val f = payload.split(*charArrayOf(), limit = 4)
                if (f.size < 3) return
                val pr = waiting.remove(f[1]) ?: return
                pr.complete(Lan.Reply(f[2].toIntOrNull() ?: -1, f.getOrNull(3)))
            }
        }
    }

    /** Trips waiting for their answer, by request id. */
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<Lan.Reply>>()

    private val io = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.IO)

    /** Sends a request to the controller behind the host and waits for its answer. The reply is
     * a -1 when the link is down, the device is not allowed, the request could not be published
     * or no answer came back within the timeout. */
    suspend fun get(host: String, pathAndQuery: String, timeoutMs: Long, post: Boolean = false): Lan.Reply {
        val id = idOf(host)
        if (!LiveLink.connected.value || id !in allowed) {
            Log.i(TAG, "$id: not sent (link ${if (LiveLink.connected.value) "" else "down"}, ${if (id in allowed) "allowed" else "not in the home's list"})")
            return Lan.Reply(-1, null)
        }
        // The session token leads the request id only while the session's own answer topic is heard.
        val fanHome = fanHome
        val tag = if (fanHome != null && LiveLink.hears(fanHome + "" + tag)) tag + "." else ""
        val key = tag + ByteArray(4).also { random.nextBytes(it) }.joinToString("") { "".format(it) }
        val done = CompletableDeferred<Lan.Reply>()
        waiting[key] = done
        try {
            val sent = withContext(Dispatchers.IO) {
                LiveLink.publish(requestTopic(id), "$key|${if (post) 'P' else 'G'}|$pathAndQuery")
            }
            if (!sent) { Log.i(TAG, "$id: the link would not take the request"); return Lan.Reply(-1, null) }
            val reply = withTimeoutOrNull(timeoutMs) { done.await() }
                ?: Lan.Reply(-1, null).also { Log.i(TAG, "$id: no answer in $timeoutMs" + "") }
            return reply
        } finally {
            waiting.remove(key)
        }
    }

    /** Publishes an empty request to the controller, without waiting for anything. */
    fun poke(id: String) {
        if (!LiveLink.connected.value || id !in allowed) return
        io.launch { LiveLink.publish(requestTopic(id), "") }
    }

    /** The link went down: known states are dropped and every waiting trip ends with a -1. */
    fun linkDown() {
        states.clear()
        for (pr in waiting.values) pr.complete(Lan.Reply(-1, null))
        waiting.clear()
    }

    /** The topics to listen on for the given devices. */
    fun topicsFor(devs: Set<String>): Set<String> {
        fanHome?.let { h ->
            return if (devs.isEmpty()) emptySet()
                   else setOf(h + "", h + "", h + "" + tag)
        }
        return devs.flatMap { listOf(thingOf(it) + "/out", thingOf(it) + "") }.toSet()
    }
}
