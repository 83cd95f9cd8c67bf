package com.mivovo.ie.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Await the device's answer to a UDP set; null when none arrives within [timeoutMillis].
 */
suspend fun awaitUdpError(ack: CompletableDeferred<String>, timeoutMillis: Long): String? =
	withTimeoutOrNull(timeoutMillis) { ack.await() }
