package com.mivovo.ie.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mivovo.ie.pair.Pairing
import com.mivovo.ie.pair.Sticker

/** onClick for a nearby-device row. Pairs right away with a pending code, or with the
 *  default code for open devices; otherwise selects the device so a code can be entered. */
internal class PairOnClick(
    private val n: Pairing.Nearby,
    private val wanted: MutableState<Sticker?>,
    private val codeForNext: MutableState<String?>,
    private val ctx: Context,
    private val onPairing: () -> Unit,
    private val chosen: MutableState<Pairing.Nearby?>,
    private val scanNote: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared on every tap, so an earlier sticker never carries over to this device.
        wanted.value = null
        // A pending code is used before the open flag is checked, even for open devices.
        val s = codeForNext.value
        if (s != null) pairWith(ctx, onPairing, wanted, codeForNext, chosen, scanNote, n, s)
        else if (n.open) pairWith(ctx, onPairing, wanted, codeForNext, chosen, scanNote, n, "00000000")
        else chosen.value = n
    }
}
