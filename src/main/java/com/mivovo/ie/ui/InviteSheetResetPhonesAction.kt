/*
 * Invite sheet action that only passes 0 to setInviteOldPhones for its held state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class InviteSheetResetPhonesAction(
    private val oldPhonesState: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        setInviteOldPhones(oldPhonesState, 0)
    }
}
