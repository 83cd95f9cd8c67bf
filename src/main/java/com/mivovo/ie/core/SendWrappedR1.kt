/*
 * Wraps a (value, key) String function so each call supplies the held device's current key.
 */
package com.mivovo.ie.core

internal class SendWrappedR1(
    private val value: (String, String) -> String,
    private val device: SavedDevice,
) : (String) -> String {
    override fun invoke(n: String): String = value(n, device.key)
}
