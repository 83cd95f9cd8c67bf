/*
 * Wraps the captured key nk with Ie1.wrap, passing k before n.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

private class ReconcileWrap(private val nk: ByteArray) : (String, String) -> String {
    override fun invoke(n: String, k: String) =
        Ie1.wrap(k, n, nk)
}
