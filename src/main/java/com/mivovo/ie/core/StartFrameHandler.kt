/*
 * Parses a message with Ie1.parseFrame and hands any non-null frame to DeviceHub.framed, dropping
 * null results.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

private object StartFrameHandler : (String) -> Unit {
    override fun invoke(msg: String) {
        Ie1.parseFrame(msg)?.let { DeviceHub.framed(it) }
    }
}
