/*
 * Composable column content that lists the pending invites from the shared sharing state, one row
 * per invite with a Cancel button. Each row shows the spaced code, the role's words and the hours
 * left until the invite expires.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope

internal class InviteList(
    private val st: State<Sharing.State>,
    private val scope: CoroutineScope,
    private val msg: MutableState<Pair<String, Tone>?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // Reading st.value during composition ties this list to the state, so it recomposes
            // when the invites change.
            val invites = st.value.invites
            // Dividers go only between rows, so there is none above the first row and nothing at
            // all for an empty list.
            invites.forEachIndexed { i, inv ->
                if (i > 0) HorizontalDivider(color = Ie.line)
                // Invite code is shown in groups of four characters.
                InfoRow(
                    label = inv.code.chunked(4).joinToString(" ") + " · " + inv.role.words,
                    value = hoursLeft(inv.exp),
                ) {
                    Spacer(Modifier.width(8.dp))
                    // Each row gets its own handler bound to that invite, and any message it
                    // reports goes through the shared msg.
                    PillButton("Cancel", onClick = MembersScreenCancelClick(scope, inv, msg))
                }
            }
        }
    }
}
