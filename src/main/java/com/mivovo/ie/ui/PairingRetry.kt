/*
 * A stateless singleton callback that forwards each call to Pairing.retryPassword().
 */
package com.mivovo.ie.ui

import com.mivovo.ie.pair.Pairing

private object PairingRetry : () -> Unit {
    override fun invoke() { Pairing.retryPassword() }
}
