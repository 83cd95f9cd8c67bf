package com.mivovo.ie.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Run device discovery/polling in the caller's scope: spawn a background [startupTask],
 * wait for [ioStartupTask] on the IO dispatcher, then launch the UDP listener and the
 * poll/sweep loop concurrently.
 */
suspend fun CoroutineScope.startDeviceHub(ctx: Context) {
	launch { DeviceHub.startupTask() }
	// The listener and sweep start only after this returns; startupTask may still be running.
	withContext(Dispatchers.IO) { DeviceHub.ioStartupTask() }
	launch { listenUdp(ctx) }
	launch { sweepDevices() }
}
