/*
 * When invoked with no arguments, sends the stored index as decimal text under the capability's
 * key.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability

private class GenericPanelOptionTap(
    private val send: (String, String) -> Unit,
    private val c: Capability,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        send(c.key, index.toString())
    }
}
