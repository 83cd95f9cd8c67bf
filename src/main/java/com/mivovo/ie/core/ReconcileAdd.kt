/*
 * Builds an add command like the one onPaired passes to sendWrapped, with kind in place of 2 and a
 * final 0.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

private class ReconcileAdd(
    private val acc: String,
    private val key: ByteArray,
    private val kind: Int,
) : (String, String) -> String {
    override fun invoke(n: String, k: String) =
        "add:$acc:${Ie1.wrap(k, n, key)}:$kind:0"
}
