/*
 * Joins a home from an invite. The click sets busy, then a coroutine in the given scope calls
 * Cloud.joinHome with the invite.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinScreenJoinAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val invite: Sharing.InviteInfo,
    private val onDone: Function0<Unit>,
    private val err: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setJoinBusy(busy, true)
        scope.launch {
            // joinHome returns null on success, otherwise an error message
            val message = Cloud.joinHome(invite)
            // Cleared before the branch, so busy returns to false after either outcome.
            setJoinBusy(busy, false)
            if (message == null) {
                // onDone runs inside the coroutine, only when joinHome returned null; otherwise
                // the message is written to err.
                onDone()
            } else {
                err.value = message
            }
        }
    }
}
