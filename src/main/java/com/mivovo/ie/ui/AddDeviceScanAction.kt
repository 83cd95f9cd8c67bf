/*
 * Starts a sticker scan for one nearby pairing candidate when invoked. It passes the context, the
 * candidate, the screen's shared state holders and the pairing callback to a StickerScanHandler,
 * which is given to the scanner.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.pair.Pairing
import com.mivovo.ie.pair.Sticker
import com.mivovo.ie.pair.StickerScanner
import kotlin.Pair

internal class AddDeviceScanAction(
    private val ctx: Context,
    private val n: Pairing.Nearby,
    private val wrong: MutableState<String?>,
    private val onPairing: () -> Unit,
    private val wanted: MutableState<Sticker?>,
    private val codeForNext: MutableState<String?>,
    private val chosen: MutableState<Pairing.Nearby?>,
    private val scanNote: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        // Each call builds a new handler, but it gets the same state holders this action was built
        // with, not snapshots of their values.
        StickerScanner.scan(ctx, StickerScanHandler(n, wrong, ctx, onPairing, wanted, codeForNext, chosen, scanNote))
    }
}
