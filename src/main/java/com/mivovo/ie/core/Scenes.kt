package com.mivovo.ie.core

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Runs scenes against the hub. One run per scene at a time, and six devices
 *  in flight at once. */
object Scenes {

    /**
     * SupervisorJob keeps one failed run from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    sealed interface Run {
        val id: String

        /** A scene still running, with how many of its steps are done. */
        data class Going(override val id: String, val done: Int, val total: Int) : Run

        /** Kept for a few seconds after the run ends, then removed. */
        data class Finished(
            override val id: String,
            val ok: Int,
            val total: Int,
            val failed: List<String>,
            val at: Long,
        ) : Run
    }

    private val _runs = MutableStateFlow<Map<String, Run>>(emptyMap())
    val runs: StateFlow<Map<String, Run>> = _runs

    fun run(scene: Scene) = go(scene.id, scene.actions)

    /** Switch off every switchable device. */
    fun allOff() = everySwitch(on = false)

    /** Switch on every switchable device. */
    fun allOn() = everySwitch(on = true)

    private fun everySwitch(on: Boolean) {
        val id = if (on) ALL_ON else ALL_OFF
        // Only one all-on or all-off run at a time.
        if (_runs.value[ALL_OFF] is Run.Going || _runs.value[ALL_ON] is Run.Going) return

        val live = DeviceHub.live.value
        val state = if (on) "1" else "0"
        val verb = if (on) "Power on" else "Power off"

        // Own devices only; shared ones and displays are skipped.
        val actions = HomeStore.data.value.devices
            .filter { it.share == null && Kind.of(it.kind) != Kind.DISPLAY }
            .mapNotNull { d ->
                val l = live[d.id]
                // An unknown or offline device gets the command anyway, since
                // its state cannot be known.
                if (l == null || !l.online) return@mapNotNull SceneAction(d.id, "power", state, verb)
                // An online device with no power toggle is left out.
                val toggle = l.caps?.firstOrNull { c -> c.key == "power" } as? Capability.Toggle
                    ?: return@mapNotNull null
                // Skip a switch already where it is.
                if (toggle.on == on) null else SceneAction(d.id, "power", state, verb)
            }
        go(id, actions)
    }

    private fun go(id: String, actions: List<SceneAction>) {
        // A second call for an id whose run is still Going is ignored, so each scene has one run
        // at a time.
        if (_runs.value[id] is Run.Going) return
        _runs.update { it + (id to Run.Going(id, 0, actions.size)) }
        scope.launch {
            // Written from several device coroutines at once.
            val failed = Collections.synchronizedList(mutableListOf<String>())
            val ok = AtomicInteger()
            val total = AtomicInteger()
            val done = AtomicInteger()
            // At most six devices are worked on at once.
            val gate = Semaphore(6)
            // Waits for every device's coroutine, so marking devices stale and the Finished state
            // come only after all steps end.
            coroutineScope {
                // The steps for one device run in order, in their own coroutine.
                actions.groupBy { it.deviceId }.forEach { (deviceId, onOneBulb) ->
                    launch {
                        // The permit is held for all of one device's steps, so with ten devices
                        // six start and four wait for a slot.
                        gate.withPermit {
                            val device = HomeStore.device(deviceId)
                            onOneBulb.forEach { a ->
                                if (device != null) {
                                    total.incrementAndGet()
                                    var error = DeviceHub.send(deviceId, a.key, a.value, false)
                                    // The hub's no-answer error is shown to the user as this text
                                    // instead.
                                    if (error == "Device did not answer") error = "not on the Wi-Fi"
                                    if (error == null) {
                                        ok.incrementAndGet()
                                    } else {
                                        failed += "${device.name}: $error"
                                    }
                                }
                                // Counts every step, even on a device no longer in the store, so
                                // done always reaches actions.size.
                                val n = done.incrementAndGet()
                                _runs.update {
                                    it + (id to Run.Going(id, n, actions.size))
                                }
                            }
                        }
                    }
                }
            }
            // Mark every touched device stale so it is refreshed.
            DeviceHub.stale(actions.map { it.deviceId })

            _runs.update {
                // Here total counts only steps on devices that were found, so it can be below the
                // Going total. Repeated failure lines are merged.
                it + (id to Run.Finished(
                    id = id, ok = ok.get(), total = total.get(),
                    failed = failed.distinct(),
                    at = System.currentTimeMillis(),
                ))
            }
            delay(6_000)
            // Removes only a Finished entry, so a new run started during the delay is kept.
            _runs.update { m ->
                if (m[id] is Run.Finished) m - id else m
            }
        }
    }

    const val ALL_OFF = "_all_off"
    const val ALL_ON = "_all_on"
}
