/*
 * Exposes DeviceHub's cache load as a top-level function callable without referencing the hub.
 */
package com.mivovo.ie.core

fun startCacheLoad() = DeviceHub.loadCache()
