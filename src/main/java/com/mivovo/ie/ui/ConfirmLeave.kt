/*
 * Callable that clears the leaving flag, then runs Cloud.leaveHome in the given scope and posts
 * any returned text to msg with a Bad tone.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

import com.mivovo.ie.core.Cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmLeave(
    private val scope: CoroutineScope,
    private val leaving: MutableState<Boolean>,
    private val msg: MutableState<Pair<String, Tone>?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the launch, so the flag drops at once, even while the leave call is still
        // pending.
        leaving.value = false
        scope.launch {
            // A non-null result is an error message.
            Cloud.leaveHome()?.let { msg.value = it.to(Tone.Bad) }
        }
    }
}
