package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice

/** Adds each device in [ids] to [device], one by one. Returns the collected failure texts joined
 *  by newlines if any assignment failed; otherwise posts a success message to [msg] and returns null. */
internal suspend fun addDevices(ids: List<String>, device: SavedDevice, busy: MutableState<String?>,
                                msg: MutableState<Pair<String, Tone>?>): String? {
    // Every id is tried even after one fails. A null from assign means success, so only the
    // failure texts are kept.
    val failures = ids.mapNotNull { id ->
        val name = HomeStore.device(id)?.name ?: "device"
        busy.value = "Adding $name…"
        Displays.assign(device.id, id)
    }
    // Joining an empty list would give an empty string; takeIf turns the all-success case into
    // null.
    val err = failures.joinToString("\n").takeIf { failures.isNotEmpty() }
    if (err == null) {
        msg.value = (if (ids.size == 1) "Added. The knob shows it in a few seconds."
                else "Added ${ids.size} devices.") to Tone.Good
    }
    return err
}
