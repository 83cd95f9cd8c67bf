/*
 * Claims a share from the join screen. The click marks busy, then a coroutine in the given scope
 * calls Sharing.claimShare with dv and the name from Cloud.myName.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinScreenClaimAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val dv: String,
    private val onDone: Function0<Unit>,
    private val err: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setJoinBusy(busy, true)
        scope.launch {
            // claimShare returns null on success, otherwise an error message
            val message = Sharing.claimShare(dv, Cloud.myName())
            // Busy is cleared before the result is checked, so it drops back to false after both
            // success and failure.
            setJoinBusy(busy, false)
            if (message == null) {
                onDone()
            } else {
                // On failure, onDone is not called and the message goes to err for display.
                err.value = message
            }
        }
    }
}
