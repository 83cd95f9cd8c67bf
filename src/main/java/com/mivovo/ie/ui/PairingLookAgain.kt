/*
 * A stateless singleton callback that forwards each call to Pairing.lookAgain().
 */
package com.mivovo.ie.ui

import com.mivovo.ie.pair.Pairing

private object PairingLookAgain : () -> Unit {
    override fun invoke() { Pairing.lookAgain() }
}
