/*
 * Sends a trimmed licence code to a device in a coroutine, then closes licensing and reports the
 * result.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ActivateLicenceAction(
    scope: CoroutineScope,
    code: MutableState<String>,
    id: String,
    licensing: MutableState<Boolean>,
    msg: MutableState<String?>
) {
    val c = code.value.trim()
    // A blank code launches nothing, so licensing stays open and msg is unchanged.
    if (c.isNotEmpty()) scope.launch {
        val err = DeviceHub.send(id, "_lic", c)
        licensing.value = false
        msg.value = err ?: "Licence activated."
        if (err == null) DeviceHub.recheck(id)
    }
}
