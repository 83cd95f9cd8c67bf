/*
 * Reports a chosen option: the value is the option's index as decimal text, and the label ends
 * with the option text.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneIndexPick(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val i: Int,
    private val o: String,
    private val d: SavedDevice,
) : () -> Unit {
    /**
     * Example: i = 2, o = "Warm" sends value "2" and label "<name>: Warm".
     */
    override fun invoke() = onPick(c.key, i.toString(), actionChoicesName(d, c) + ": " + o)
}
