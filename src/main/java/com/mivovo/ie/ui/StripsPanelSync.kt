/*
 * Sends the checked flag under the key "sync", as "1" when checked and "0" otherwise.
 */
package com.mivovo.ie.ui

internal class StripsPanelSync(private val send: (String, String) -> Unit) : (Boolean) -> Unit {
    override fun invoke(currentChecked: Boolean) = send("sync", (if (currentChecked) "1" else "0"))
}
