/*
 * Takes a scan result for one nearby device: it shows the returned message, rejects a sticker that
 * names a different device, and otherwise pairs using the sticker's code.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.pair.Pairing.Nearby
import com.mivovo.ie.pair.Sticker

class StickerScanHandler(
    private val nearby: Nearby, private val wrong: MutableState<String?>, private val ctx: Context, private val onPairing: () -> Unit,
    private val wanted: MutableState<Sticker?>, private val codeForNext: MutableState<String?>,
    private val chosen: MutableState<Nearby?>, private val scanNote: MutableState<Pair<String, Boolean>?>
) : (Sticker?, String?) -> Unit {
    override fun invoke(sticker: Sticker?, s: String?) {
        // The message is written first, even when it is null, so an older error is cleared by a
        // fresh result.
        wrong.value = s
        // A null sticker stops here and leaves only the message.
        if (sticker == null) return
        // a sticker that names another device is rejected here instead of being paired
        if (sticker.idTail != null && sticker.idTail != nearby.idTail.lowercase()) {
            wrong.value = "This sticker belongs to another device (·${sticker.idTail}). Scan the one on this device (·${nearby.idTail})."; return
        }
        // Here the code comes from the sticker, not from any typed code.
        pairWith(ctx, onPairing, wanted, codeForNext, chosen, scanNote, nearby, sticker.code)
    }
}
