package com.mivovo.ie.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.sweepLoop() {
	while (isActive) {
		// Aging: drop strangers not seen within the last 15 s
		val now = System.currentTimeMillis()
		// it.second is the last-seen time; seen 16_000 ms ago is dropped.
		DeviceHub._strangers.update { m -> m.filterValues { now - it.second < 15_000 } }
		// Poll every saved device that is neither held nor already in flight
		for (d in HomeStore.data.value.devices) {
			if (d.id in DeviceHub.held) continue
			// add returns false if a check is already running, so each device has at most one.
			if (!DeviceHub.inFlight.add(d.id)) continue
			// Launch into the foreground lane if the device is on screen, else into the background lane.
			val lane = if (DeviceHub.onScreen.containsKey(d.id)) DeviceHub.front else DeviceHub.back
			// The loop does not wait for this check.
			launch { checkDevice(lane, d) }
		}
		delay(5_000)
	}
}
