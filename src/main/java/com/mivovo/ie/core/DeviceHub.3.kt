package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object DeviceHub {

    private var hubScope: CoroutineScope? = null
    /** Observable per-device state. */
    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    val live: StateFlow<Map<String, Live>> = _live
    private val seenAt = ConcurrentHashMap<String, Long>()
    private val changedAt = ConcurrentHashMap<String, Long>()
    /** nonce -> pending ack of a UDP command (empty string = accepted, else the refusal). */
    private val acks = ConcurrentHashMap<String, CompletableDeferred<String>>()
    private val CHANNEL = Regex("c\\d+")
    // Matches a per-strip key `s<n><field>`; the field suffix is looked up in PX_FIELD.
    private val STRIP_KEY = Regex("s([1-9])(c2|[a-z]?)")
    private val generation = ConcurrentHashMap<String, Int>()
    private val liveValues = ConcurrentHashMap<String, String>()
    private val liveLast = ConcurrentHashMap<String, String>()
    private val liveJobs = ConcurrentHashMap<String, Job>()

    private fun patch(id: String, key: String, value: String) {
        changedAt[id] = System.currentTimeMillis()
        val num = value.toIntOrNull()
        _live.update { m ->
            val cur = m[id] ?: return@update m
            val caps = cur.caps.map { c ->
                when {
                    c.key == key && c is Capability.Toggle -> c.copy(on = value == "1")
                    c.key == key && c is Capability.Level && num != null ->
                        c.copy(level = num.coerceIn(c.min, c.max))
                    c.key == key && c is Capability.Choice && num != null -> c.copy(choice = num)
                    c.key == key && c is Capability.Colour ->
                        value.toIntOrNull(16)?.let { c.copy(rgb = it) } ?: c
                    // `all` sets the level of every channel capability.
                    key == "all" && num != null && c is Capability.Level &&
                        CHANNEL.matches(c.key) -> c.copy(level = num)
                    else -> c
                }
            }
            // A power change also updates the raw frame's `sb` and `p` flags.
            val frame = cur.frame
            val newFrame = if (key == "power" && frame != null) {
                // Works on a copy so the frame in the previous state is not mutated.
                JSONObject(frame.toString()).also { f ->
                    if (f.has("sb")) f.put("sb", if (value != "1") 1 else 0)
                    if (f.has("p")) f.put("p", if (value == "1") 1 else 0)
                }
            } else frame
            // Keep the parsed `extra` frame in sync too.
            val newExtra = cur.extra?.let { ex -> patchExtra(ex, key, value, num) }
            m + (id to cur.copy(caps = caps, extra = newExtra, frame = newFrame, seenAt = System.currentTimeMillis()))
        }
    }

    private fun patchExtra(e: JSONObject, key: String, value: String, num: Int?): JSONObject {
        // A per-strip key patches its entry of the `px` array, or every entry in sync mode.
        val match = STRIP_KEY.matchEntire(key)
        if (match != null) {
            if (e.optJSONArray("px") == null) return e
            val field = PX_FIELD[match.groupValues[2]] ?: return e
            // Strip digits 1..9 map to `px` indexes 0..8; for example, "s2c" targets index 1 with
            // the field found under "c".
            val onlysel = match.groupValues[1].toInt() - 1
            // Copies the frame before editing, because the original object is still held by the
            // state already published through `live`.
            val r = JSONObject(e.toString())
            val arr = r.getJSONArray("px")
            val targets = if (e.optInt("sync") == 1) 0 until arr.length() else onlysel..onlysel
            for (i in targets) {
                // An index past the end of `px`, or an entry that isn't an object, is skipped.
                val obj = arr.optJSONObject(i) ?: continue
                // Colour fields are stored upper-cased; other fields change only when the value
                // parses as an integer.
                if (field == "c" || field == "c2") obj.put(field, value.uppercase()) else num?.let { obj.put(field, it) }
            }
            return r
        }
        if (num == null) return e
        // On fixtures with `sc`, a mode change is stored in `mi`.
        var keyMap: String = key
        if (e.has("sc") && key == "mode") {
            keyMap = "mi"
            if (!e.has("mi")) return e
        }
        // On fixtures with `sc`, the stored colour index is one higher than the set value.
        val devNum = if (e.has("sc") && key == "col") num + 1 else num
        // Returns the same object when nothing changes, so callers can leave state untouched.
        return if (e.opt(keyMap) is Number && e.optInt(keyMap) != devNum)
            JSONObject(e.toString()).put(keyMap, devNum)
        else e
    }

    /** Sends `key`=`value` as a UDP command to the device's LAN host and waits for its ack,
     *  retrying with growing timeouts. Returns Ok or Refused from the ack, Ok if a newer value
     *  superseded this one, or null when UDP can't be used or no ack arrived. */
    private suspend fun udpSet(
        d: SavedDevice, key: String, value: String, gen: Int,
    ): Ie1.Result<Unit>? {
        val st = liveOf(d.id)
        // A '|' would make the "id|key" slot name ambiguous.
        if (st.accessMax <= 0 || key.startsWith("_") || key.contains('|')) return null
        if (Ble.isBle(st.host) || CloudLink.isCloud(st.host)) return null
        val host = (st.host ?: d.host) ?: return null
        // Drops any ":port" part; the UDP port comes from `st.udp`.
        val rest = host.substringBefore(':')
        val nonce = Ie1.nonce()
        if (d.waiting) return null
        val pkt = Ie1.command(d.key, nonce, key, value, d.acc)
        val ack = CompletableDeferred<String>()
        acks[nonce] = ack
        // Retry with growing ack timeouts, since UDP may drop packets.
        val windows = longArrayOf(150, 200, 300)
        var outcome: String? = null
        try {
            for (waitMs in windows) {
                // Checked before every attempt, so a replaced value is not resent.
                if (generation[d.id + "|" + key] != gen) return Ie1.Result.Ok(Unit)  // superseded
                if (!Lan.sendUdp(rest, st.udp, pkt)) return null
                outcome = withTimeoutOrNull(waitMs) { ack.await() }
                if (outcome != null) break
            }
            outcome ?: return null                              // no ack
            seenAt[d.id] = System.currentTimeMillis()
            return if (outcome.isEmpty()) Ie1.Result.Ok(Unit)
                   else Ie1.Result.Refused(outcome)
        } finally {
            // Runs on every exit, including supersession and timeout, so `acks` does not keep
            // stale nonces.
            acks.remove(nonce)
        }
    }

    /** Applies a value locally at once and, when the device is reachable over UDP, hands it to
     *  a per-slot sender job. Returns true when the value goes out over UDP. */
    fun sendLive(id: String, key: String, value: String): Boolean {
        val slot = "$id|$key"
        val udp = liveOf(id).accessMax > 0 && !Ble.isBle(liveOf(id).host)
        // `put` returns the previous value, so a repeat is neither patched nor sent.
        if (liveLast.put(slot, value) == value) return udp    // unchanged value: still report the route
        patch(id, key, value)
        if (!udp) return false
        liveValues[slot] = value
        // One sender job per slot.
        if (liveJobs[slot]?.isActive == true) return true
        // Before the hub starts, the value is applied locally only.
        val scope = hubScope ?: return false                  // hub not started
        liveJobs[slot] = scope.launch { sendLiveJob(slot, id, key) }
        return true
    }

}
