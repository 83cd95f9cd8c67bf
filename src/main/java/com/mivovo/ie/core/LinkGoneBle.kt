/*
 * Suspends while passing the saved device to DeviceHub.toBle, returning nothing.
 */
package com.mivovo.ie.core

private suspend fun linkGoneBle(device: SavedDevice) {
    DeviceHub.toBle(device)
}
