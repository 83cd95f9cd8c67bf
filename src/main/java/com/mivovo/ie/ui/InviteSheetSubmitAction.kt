/*
 * Submits the invite sheet by calling makeInvite with the sheet's shared states and a false last
 * argument. Unlike the resend action, it does not pass 0 to setInviteOldPhones first, so
 * makeInvite gets the current old-phones count as it is.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope

internal class InviteSheetSubmitAction(
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val stState: State<Sharing.State?>,
    private val oldPhonesState: MutableState<Int>,
    private val errState: MutableState<String>,
    private val roleState: MutableState<Sharing.Role>,
    private val codeState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        makeInvite(scope, busyState, stState, oldPhonesState, errState, roleState, codeState, false)
    }
}
