/*
 * Callback that hands a provisioning success to Pairing.joined.
 */
package com.mivovo.ie.pair

internal val deviceProvisioningSuccess: () -> Unit = {
    Pairing.joined()
}
