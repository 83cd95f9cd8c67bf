/*
 * Turns a two-argument String function into a one-argument one by passing the held device's key as
 * the second argument.
 */
package com.mivovo.ie.core

internal class SendWrapped2(
    private val value: (String, String) -> String,
    private val device: SavedDevice,
) : (String) -> String {
    override fun invoke(n: String): String = value(n, device.key)
}
