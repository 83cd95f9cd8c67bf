/*
 * Click handler for the typed invite: it passes the current typed text and the shared screen state
 * to take.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope

internal class JoinScreenAddClick(
    private val busy: MutableState<Boolean>,
    private val typed: MutableState<String>,
    private val scope: CoroutineScope,
    private val err: MutableState<String>,
    private val info: MutableState<Sharing.InviteInfo?>,
    private val device: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while busy is true.
        if (!busy.value) {
            take(scope, err, info, device, busy, typed.value)
        }
    }
}
