/*
 * Click handler that opens the sticker scanner and routes its outcome to JoinScreenScanResult,
 * which gets the same scope and state holders, so a scanned code goes to take just like typed
 * text.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.pair.StickerScanner
import kotlinx.coroutines.CoroutineScope

internal class JoinScreenScanClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val err: MutableState<String>,
    private val info: MutableState<Sharing.InviteInfo?>,
    private val device: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        StickerScanner.scanText(context, JoinScreenScanResult(scope, err, info, device, busy))
    }
}
