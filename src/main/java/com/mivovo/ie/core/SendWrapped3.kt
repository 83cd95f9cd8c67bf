/*
 * Fixes the second argument to device.key, read at each call, so callers pass only n.
 */
package com.mivovo.ie.core

internal class SendWrapped3(
    private val value: (String, String) -> String,
    private val device: SavedDevice,
) : (String) -> String {
    override fun invoke(n: String): String = value(n, device.key)
}
