/*
 * Manual slider handler: it marks dragging, mirrors the percent into fill, scales it by unit and
 * tries DeviceHub.sendLive. Only when sendLive returns false does it fall back to send,
 * rate-limited through lastSent.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice
import kotlin.math.roundToInt

internal class ManualSliderChange(
    private val unit: Int,
    private val device: SavedDevice,
    private val send: (String, String) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val fill: MutableIntState,
    private val lastSent: MutableLongState,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        dragging.value = true
        fill.intValue = percent
        // Percent 37 with unit 255 gives 94.35, which rounds and is sent as "94".
        val value: String = (percent * unit / 100f).roundToInt().toString()
        // Fall back to a throttled send when the live channel does not take it.
        if (!DeviceHub.sendLive(device.id, "manual", value)) {
            val now: Long = System.currentTimeMillis()
            // Allows one fallback send per 150 ms; changes inside that window are dropped, not
            // queued.
            if (now - lastSent.longValue > 150L) {
                lastSent.longValue = now
                send("manual", value) }
        }
    }
}
