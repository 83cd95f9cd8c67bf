/*
 * Sends the relay flag under the key prefix + "r", as "1" when checked and "0" otherwise.
 */
package com.mivovo.ie.ui

private class WiringSheetRelay(
    private val send: (String, String) -> Unit,
    private val prefix: String,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = send(prefix + "r", (if (checked) "1" else "0"))
}
