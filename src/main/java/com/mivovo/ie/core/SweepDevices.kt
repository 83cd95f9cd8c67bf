package com.mivovo.ie.core

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keep DeviceHub's sweep/poll loop running, restarting it after a 1-second backoff if it fails.
 */
suspend fun CoroutineScope.sweepDevices() {
	while (isActive) {
		try {
			sweepLoop()
		} catch (e: CancellationException) {
			// Rethrown so cancellation stops the loop instead of being retried.
			throw e
		} catch (e: Throwable) {
			Log.w("ie-net", "device sweep failed, again in 1 s", e)
			// Without this wait a sweep that keeps failing would spin.
			delay(1_000)
		}
	}
}
