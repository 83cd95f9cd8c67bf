/*
 * Passes each integer it receives to send under the capability's key, after formatting it with
 * hex6.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability

private class GenericPanelHexChange(private val send: (String, String) -> Unit, private val c: Capability) : (Int) -> Unit {
    override fun invoke(i: Int) {
        send(c.key, hex6(i))
    }
}
