/*
 * Packs the shared scan-note, target, code and selection state into a no-argument action that
 * starts scanSticker.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.pair.Pairing.Nearby
import com.mivovo.ie.pair.Sticker

class ScanStickerAction(
    private val ctx: Context,
    private val scanNote: MutableState<Pair<String, Boolean>?>,
    private val onPairing: () -> Unit,
    private val wanted: MutableState<Sticker?>,
    private val codeForNext: MutableState<String?>,
    private val chosen: MutableState<Nearby?>
) : () -> Unit {
    /**
     * The same state objects are forwarded on each call, so any updates made by scanSticker land
     * in the screen's shared state.
     */
    override fun invoke() = scanSticker(ctx, scanNote, onPairing, wanted, codeForNext, chosen)
}
