/*
 * Sends a colour under key k plus "c", formatted by hex6.
 */
package com.mivovo.ie.ui

internal class HexColourSend(
    private val send: ((String, String) -> Unit),
    private val k: String,
) : ((Int) -> Unit) {
    override fun invoke(colour: Int) {
        send((k + "c"), hex6(colour))
    }
}
