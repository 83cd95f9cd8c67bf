/*
 * Launches a coroutine that queries Ie1 for the host currently in hostState. It then either builds
 * a SavedDevice from the reply and hands it to HomeStore, or reports that nothing answered, and
 * writes the outcome text to msgState.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.net.Ie1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Queries the simulator at the entered host and saves it as a device in the first room.
internal class DeveloperAddAction(
    private val scope: CoroutineScope,
    private val hostState: MutableState<String>,
    private val msgState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val info = Ie1.info(hostState.value)
            val msg = if (info == null) {
                "No simulator answered at ${hostState.value}"
            } else {
                val id = info.optString("id")
                // With no rooms, firstOrNull gives null, so the device is saved with a null
                // roomId.
                val roomId = HomeStore.data.value.rooms.firstOrNull()?.id
                // Fixed token: the bytes 0..31 as hex.
                val token = (0 until 32)
                    .joinToString("") { "%02x".format(it) }
                // The token built above is 64 characters long, two hex digits for each of the 32
                // values.
                HomeStore.addDevice(
                    SavedDevice(
                        id = id,
                        name = info.optString("name"),
                        roomId = roomId,
                        model = info.optString("model"),
                        kind = info.optString("kind"),
                        key = token,
                        host = hostState.value,
                        fw = info.optString("fw"),
                        addedAt = System.currentTimeMillis(),
                    )
                )
                "Added ${info.optString("name")}"
            }
            // Both branches yield a message, so msgState is set once per invocation, after the
            // query and any save finish.
            msgState.value = msg
        }
    }
}
