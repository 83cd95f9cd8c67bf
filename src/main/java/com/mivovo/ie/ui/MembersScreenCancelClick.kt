/*
 * Click handler that launches membersScreenCancelInvite in the given scope, since the click itself
 * cannot call a suspend function.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MembersScreenCancelClick(
    private val scope: CoroutineScope,
    private val inv: Sharing.Invite,
    private val msg: MutableState<Pair<String, Tone>?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { membersScreenCancelInvite(inv, msg) }
    }
}
