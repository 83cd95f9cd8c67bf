package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Schedule lists kept on each device, read from and written to the device.
 */
object DeviceSchedules {

    /** The device clock runs this many seconds ahead of the phone clock. Zero until read. */
    data class State(
        val rules: List<Rule>? = null,
        val loading: Boolean = false,
        val error: String? = null,
        val clockOffset: Long = 0L
    )

    private val _state = MutableStateFlow<Map<String, State>>(emptyMap())
    val state: StateFlow<Map<String, State>> = _state

    /**
     * Retries until the map it read is still current, so concurrent updates for other devices are
     * not lost; f may run more than once.
     */
    private fun put(id: String, f: (State) -> State) {
        c@ while (true) {
            val m = _state.value
            val cur = m[id] ?: State()
            if (_state.compareAndSet(m, m + (id to f(cur)))) break@c
        }
    }

    suspend fun load(id: String) {
        val e = HomeStore.device(id) ?: return
        val live = DeviceHub.liveOf(id)
        val host = live.host ?: e.host ?: return
        put(id) { it.copy(loading = true) }
        when (val r = Ie1.sched(e, host)) {
            is Ie1.Result.Ok -> {
                // The device reports no clock; set it from the phone.
                if (r.value.second == 0L) {
                    val now = (System.currentTimeMillis() / 1000).toString()
                    Ie1.set(e, host, "_time", now)
                }
                // Device seconds minus phone seconds: device 1000, phone 990 gives 10. A clock
                // that was just set counts as zero.
                val off = if (r.value.second > 0) r.value.second - System.currentTimeMillis() / 1000
                          else 0L
                // Replacing the whole State also clears loading and any earlier error.
                put(id) { State(rules = r.value.first, clockOffset = off) }
            }
            Ie1.Result.NotPaired -> put(id) { it.copy(loading = false, error = DeviceHub.notPaired(e)) }
            is Ie1.Result.Refused -> put(id) { it.copy(loading = false, error = r.reason) }
            Ie1.Result.Offline -> put(id) { it.copy(loading = false, error = "The device did not answer.") }
        }
    }

    /**
     * Write the rules and return null, or a message to show when the device refused,
     * including the firmware that needs updating for a sunrise or sunset schedule.
     */
    suspend fun save(id: String, rules: List<Rule>, place: Pair<Double, Double>? = null): String? {
        if (rules.size > 16)
            return "A device keeps at most 16 schedules and timers."
        val text = Schedule.encode(rules)
        if (text.length > 480)
            return "This device has no room for one more schedule. Remove one first."
        // The device computes sunrise and sunset itself, so it needs the place when any
        // enabled rule is a sun event.
        if (place != null && rules.any { it.ev != null && it.on }) {
            val f = Locale.ROOT
            // Locale.ROOT keeps the decimal point a dot, so it cannot clash with the comma
            // separator: 51.5074, -0.1278 gives "51.51,-0.13".
            val loc = "%.2f,%.2f".format(f, place.first, place.second)
            val locErr = DeviceHub.send(id, "_loc", loc, false)
            // A device from before sun events answers with an unknown-command error.
            if (locErr != null) {
                return if (locErr.contains("unknown", ignoreCase = true))
                    "This device needs a firmware update for sunrise and sunset schedules."
                else locErr
            }
        }
        // Show the list that was sent until the firmware reports back what it kept.
        put(id) { State(rules = rules, clockOffset = it.clockOffset) }
        val err = DeviceHub.send(id, "_sched", text)
        // Reloads even when the send failed, so the list shown matches what the device holds.
        load(id)
        return err
    }
}
