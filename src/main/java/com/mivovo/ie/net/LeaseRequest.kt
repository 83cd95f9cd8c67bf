/*
 * Returns a function from sequence number to frame that reads link.chal on each call, not when it
 * is created.
 */
package com.mivovo.ie.net

internal fun LeaseRequest(keyHex: String, link: Ble.Link, acc: String): (Int) -> String = { s ->
    BleFrames.lease(s,keyHex, link.chal, acc)
}
