/*
 * Callback that passes an integer as "pcs" text to send, unlike EffectCardPcsLive.
 */
package com.mivovo.ie.ui

internal class EffectCardPcsSend(
    private val send: (String, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        send("pcs", value.toString())
    }
}
