/*
 * Lists the people sharing a device, one PersonRow each with dividers between, and gives a remove
 * action only where the viewer's role allows it.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.Sharing

internal class MembersScreenColumnContent(
    private val st: State<Sharing.State>,
    private val me: String?,
    private val person: MutableState<Sharing.Person?>,
) : @Composable (ColumnScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // When the people list is empty, a single owner row for the current user is shown
            // instead, with an empty uid if me is null.
            val members = st.value.people
                .ifEmpty { listOf(Sharing.Person(uid = me ?: "", name = Cloud.myName(), role = Sharing.Role.OWNER)) }
            members.forEachIndexed { i, p ->
              if (i > 0) HorizontalDivider(color = Ie.line)
              val mine = p.uid == me
              // Example: an ADMIN viewer may remove a MEMBER but not another ADMIN or the OWNER;
              // nobody gets a remove action on their own row.
              val canRemove = !mine && (
                  st.value.me == Sharing.Role.OWNER ||
                  (st.value.me == Sharing.Role.ADMIN && p.role == Sharing.Role.MEMBER))
              PersonRow(p = p, mine = mine, onRemove = if (canRemove) remember(p) { MembersScreenSelectPerson(p, person) } else {null})
            }
        }
    }
}
