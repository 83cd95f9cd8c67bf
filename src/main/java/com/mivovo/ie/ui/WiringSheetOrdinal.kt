/*
 * Sends the one-based position j + 1 under prefix + "o", so j = 0 sends "1".
 */
package com.mivovo.ie.ui

private class WiringSheetOrdinal(
    private val send: (String, String) -> Unit,
    private val prefix: String,
    private val j: Int,
) : () -> Unit {
    override fun invoke() = send(prefix + "o", (j + 1).toString())
}
