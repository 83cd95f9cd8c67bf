package com.mivovo.ie.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Run device discovery/polling in the caller's scope: spawn a background [watchLinkState],
 * wait for [DeviceHub.loadCache] on the IO dispatcher, then launch the UDP listener and the
 * poll/sweep loop concurrently.
 */
suspend fun CoroutineScope.startDeviceHub(ctx: Context) {
	launch { watchLinkState() }
	// The listener and sweep start only after this returns; watchLinkState keeps running.
	withContext(Dispatchers.IO) { DeviceHub.loadCache() }
	launch { listenUdp(ctx) }
	launch { sweepDevices() }
}
