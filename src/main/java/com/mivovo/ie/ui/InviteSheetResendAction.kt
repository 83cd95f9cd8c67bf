/*
 * Resends an invite from the invite sheet. It first passes 0 to setInviteOldPhones, then calls
 * makeInvite with the sheet's shared states and a true last argument. That flag and the reset are
 * all that set it apart from the submit action.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope

internal class InviteSheetResendAction(
    private val oldPhonesState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val stState: State<Sharing.State?>,
    private val errState: MutableState<String>,
    private val roleState: MutableState<Sharing.Role>,
    private val codeState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setInviteOldPhones(oldPhonesState, 0)
        makeInvite(scope, busyState, stState, oldPhonesState, errState, roleState, codeState, true)
    }
}
