package com.mivovo.ie.ui

// Top/bottom pools are split when either raw mask is set; otherwise the combined mask is used.
private class Pools(
    combined: Int,
    rawTop: Int,
    rawBot: Int,
    n: Int,
    cp: Int,
) {
    val split: Boolean = !(rawTop == 0 && rawBot == 0)
    val top: Int = order(rawTop, n, cp)
    val bot: Int = order(rawBot, n, cp)
    /**
     * When split, any is the union of ordered top and bot; combined is ignored.
     */
    val any: Int = if (split) top or bot else order(combined, n, cp)
}

/** The low [n] bits of [mask] in step order: reversed when the strip is wired top-down (cp 1). */
private fun order(mask: Int, n: Int, cp: Int): Int {
    if (cp != 1) return mask
    var out = 0
    for (i in 0 until n) if (((mask shr i) and 1) == 1) out = out or (1 shl (n - 1 - i))
    return out
}
