/*
 * Reports the off choice for a capability with the fixed value "0" and a label ending in " off".
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneOffPick(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val d: SavedDevice,
) : () -> Unit {
    override fun invoke() = onPick(c.key, "0", actionChoicesName(d, c) + " off")
}
