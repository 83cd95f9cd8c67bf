/*
 * Starts sharing a device: marks busy and clears the error first, then in the coroutine scope
 * computes an expiry from the day count, asks Sharing for a code and error pair, and stores both
 * before clearing busy.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartShareAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val code: MutableState<String?>,
    private val days: MutableState<Int>,
    private val device: SavedDevice
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        err.value = null
        scope.launch {
            // A day count of zero or less yields 0L as the expiry time
            val expires = if (days.value > 0)
                // For 7 days this is now plus 604,800,000 ms; the Long literal makes the final
                // product a Long.
                System.currentTimeMillis() + days.value * 24 * 3_600_000L
            else 0L
            val r = Sharing.shareDevice(device, expires, Cloud.myName())
            code.value = r.first
            err.value = r.second
            busy.value = false
        }
    }
}
