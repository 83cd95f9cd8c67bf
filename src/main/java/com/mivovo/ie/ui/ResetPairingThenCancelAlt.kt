/*
 * Calls Pairing.reset() before the given cancel callback, so the pairing is cleared first.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.pair.Pairing

private class ResetPairingThenCancelAlt(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() {
        Pairing.reset()
        onCancel()
    }
}
