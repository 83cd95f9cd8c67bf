/*
 * Builds an add command with kind field 0 and end as the last field, where ReconcileAdd puts 0.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

private class ShareDeviceAdd(
    private val acc: String,
    private val key: ByteArray,
    private val end: Long,
) : (String, String) -> String {
    override fun invoke(n: String, k: String) =
        "add:$acc:${Ie1.wrap(k, n, key)}:0:$end"
}
