package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan

// Sweeps the local network for devices that answer "IE1?".
internal suspend fun rediscover() {
    // The port and probe text must match what devices answer to.
    Lan.sweep(Ie1.PORT, "IE1?")
}
