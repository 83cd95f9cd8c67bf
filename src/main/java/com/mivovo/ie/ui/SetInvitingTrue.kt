/*
 * Callable that sets the shared inviting flag to true when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SetInvitingTrue(private val inviting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        inviting.value = true
    }
}
