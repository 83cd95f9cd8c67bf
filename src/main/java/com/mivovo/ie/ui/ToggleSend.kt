/*
 * Sends a boolean under key k as the string "1" or "0".
 */
package com.mivovo.ie.ui

internal class ToggleSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
) : ((Boolean) -> Unit) {
    override fun invoke(on: Boolean) {
        send(k, if (on) "1" else "0")
    }
}
