/*
 * Draws the join screen body for one invite: a title with the home name in quotes, a line with the
 * role and the inviter, then either a warning banner or the join button. The button's action,
 * JoinScreenJoinAction, shares the busy and err states with this view, so the label and enabled
 * flag follow a join in progress.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.JoinScreenContent(
    invite: Sharing.InviteInfo,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    onDone: () -> Unit,
    err: MutableState<String>,
) {
    Text(
        text = "Join \"" + invite.home + "\"",
        color = Ie.text,
        style = Ie.title,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "as " + invite.role.words.lowercase() + if (invite.byName.length > 0) ", invited by " + invite.byName else "",
        color = Ie.dim,
        style = Ie.text15,
    )
    Spacer(Modifier.height(14.dp))
    val data = HomeStore.data.value
    // Joining is blocked while this phone's own home still holds devices that are not shared in.
    if (data.devices.any({ d -> d.share == null })) {
        Banner(
            message = "This phone's own home has devices. To join, remove them first (Me > All devices), or join with another account.",
            tone = Tone.Warm,
        )
    } else {
        PulseButton(
            label = if (busy.value) "Joining…" else "Join",
            enabled = !busy.value,
            onClick = JoinScreenJoinAction(
                scope,
                busy,
                invite,
                onDone,
                err,
            ),
        )
    }
}
