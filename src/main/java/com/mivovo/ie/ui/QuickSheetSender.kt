/*
 * Binds one device id, so callers pass only a key and value to DeviceHub.sendLive.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.DeviceHub

internal class QuickSheetSender(private val id: String) : (String, String) -> Unit {
    override fun invoke(k: String, v: String) {
        DeviceHub.sendLive(id, k, v)
    }
}
