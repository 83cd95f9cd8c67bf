/*
 * Binds one nearby device and the typed code state into a no-argument action that passes them,
 * along with the shared pairing state, to pairWith.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.pair.Pairing.Nearby
import com.mivovo.ie.pair.Sticker

class PairNearbyAction(
    private val nearby: Nearby, private val code: MutableState<String>, private val ctx: Context, private val onPairing: () -> Unit,
    private val wanted: MutableState<Sticker?>, private val codeForNext: MutableState<String?>,
    private val chosen: MutableState<Nearby?>, private val scanNote: MutableState<Pair<String, Boolean>?>
) : () -> Unit {
    /**
     * The code is read when the action is invoked, not when it is built, and goes through
     * asciiDigits; an empty result is replaced by eight zeros.
     */
    override fun invoke() = pairWith(ctx, onPairing, wanted, codeForNext, chosen, scanNote, nearby, asciiDigits(code.value).ifEmpty { "00000000" })
}
