/*
 * Suspends while DeviceHub.toBle runs for the given device, adding nothing else.
 */
package com.mivovo.ie.core

private suspend fun wifiGone4(device: SavedDevice) { DeviceHub.toBle(device) }
