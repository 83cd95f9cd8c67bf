/*
 * Cancels the invite by its code and shows any non-null result as a bad-tone message.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing

internal suspend fun membersScreenCancelInvite(inv: Sharing.Invite, msg: MutableState<Pair<String, Tone>?>) {
    val s = Sharing.cancelInvite(inv.code)
    if (s != null) msg.value = s to Tone.Bad
}
