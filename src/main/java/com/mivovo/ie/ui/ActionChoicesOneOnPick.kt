/*
 * Reports the on choice for a capability with the fixed value "1" and a label ending in " on".
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneOnPick(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val d: SavedDevice,
) : () -> Unit {
    override fun invoke() = onPick(c.key, "1", actionChoicesName(d, c) + " on")
}
