/*
 * Invite sheet action that passes Sharing.Role.ADMIN to setInviteRole for the held role state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

import com.mivovo.ie.core.Sharing

internal class InviteSheetRoleAdminAction(
    private val roleState: MutableState<Sharing.Role>,
) : Function0<Unit> {
    override fun invoke() {
        setInviteRole(roleState, Sharing.Role.ADMIN)
    }
}
