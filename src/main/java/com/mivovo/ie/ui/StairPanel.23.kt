package com.mivovo.ie.ui

import com.mivovo.ie.core.Live

/** Number of stair lights lit; 0 when offline, or when "sb" is set without "pty" or "mm". */
fun stairLit(l: Live): Int {
    if (!l.online) return 0
    if (l.num("sb") == 1 && l.num("pty") != 1 && l.num("mm") != 1) return 0
    val mode = l.num("mode", 11)
    // Modes with steps count the "sm" mask, the others the "pm" mask
    val mask = if (SK.hasSteps(mode)) l.num("sm") else l.num("pm")
    // Each set bit counts as one lit light, so mask 0b1011 gives 3.
    return Integer.bitCount(mask)
}
