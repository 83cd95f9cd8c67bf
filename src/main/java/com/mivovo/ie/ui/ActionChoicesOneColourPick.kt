/*
 * Turns a picked colour into a scene action choice: onPick gets the capability key, hex6 of the
 * colour, and a readable label.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneColourPick(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val d: SavedDevice,
) : (Int) -> Unit {
    override fun invoke(colour: Int) {
        // Example: colour named "Red" on a device and capability named "Lamp" gives the label
        // "Lamp: Red".
        onPick(c.key, hex6(colour), actionChoicesName(d, c) + ": " + colourName(colour))
    }
}
