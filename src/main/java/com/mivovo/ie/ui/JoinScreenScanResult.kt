/*
 * Callback for the scanner's outcome: scanned text goes to take, otherwise a reported error
 * becomes the shown error message.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope

internal class JoinScreenScanResult(
    private val scope: CoroutineScope,
    private val err: MutableState<String>,
    private val info: MutableState<Sharing.InviteInfo?>,
    private val device: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : Function2<String?, String?, Unit> {
    override fun invoke(text: String?, error: String?) {
        // Text wins when both are given; if both are null nothing changes.
        if (text != null) {
            take(scope, err, info, device, busy, text)
        } else if (error != null) {
            err.value = error
        }
    }
}
