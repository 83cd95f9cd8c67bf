/*
 * Calls Lan.listen with MessageHandler again each time it returns or fails; a normal return
 * restarts at once, with no delay.
 */
package com.mivovo.ie.core

import android.content.Context
import android.util.Log
import com.mivovo.ie.net.Lan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keep the UDP listener running, restarting it 1 s after a failure.
 */
suspend fun CoroutineScope.listenUdp(ctx: Context) {
	while (isActive) {
		try {
			Lan.listen(ctx, 49222, "IE1?", MessageHandler)
		} catch (e: CancellationException) {
			// Rethrown so cancellation stops the loop instead of being retried.
			throw e
		} catch (e: Throwable) {
			Log.w("ie-net", "udp listener failed, again in 1 s", e)
			delay(1_000)
		}
	}
}
