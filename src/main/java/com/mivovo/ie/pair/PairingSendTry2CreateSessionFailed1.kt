/*
 * Callback that ends pairing with a secure-connection error message.
 */
package com.mivovo.ie.pair

internal val createSessionFailed: () -> Unit = {
    Pairing.fail("The secure connection to the device failed. Try again.")
}
