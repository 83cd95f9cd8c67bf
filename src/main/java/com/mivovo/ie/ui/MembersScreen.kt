package com.mivovo.ie.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The people of this home and its open invites. Owners and admins invite, change roles and remove
 * people; the owner can hand the home over; anyone else can leave it.
 */
@Composable
fun MembersScreen(onBack: () -> Unit, onJoin: () -> Unit, onPair: () -> Unit) {
    val st = Sharing.state.collectAsState()
    val me = Cloud.signedInUid()
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf<Pair<String, Tone>?>(null) }
    val person = remember { mutableStateOf<Sharing.Person?>(null) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val inviting = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { Sharing.refreshInvites() }
    val done: (Pair<String, Tone>?) -> Unit = { msg.value = it; person.value = null }

    Page("People", onBack = onBack, subtitle = st.value.me.words) {
        msg.value?.let { (text, tone) -> Banner(text, tone) }
        GlassCard(Modifier.fillMaxWidth(), padding = 8.dp, content = { MembersScreenColumnContent(st, me, person)(this) })
        if (st.value.canManage) {
            if (st.value.invites.isNotEmpty()) {
                SectionTitle("Open invites")
                GlassCard(Modifier.fillMaxWidth(), padding = 8.dp, content = { InviteList(st, scope, msg)(this) })
            }
            PulseButton("Invite someone", icon = Ico.plus, onClick = SetInvitingTrue(inviting))
            SoftButton("Add a device", icon = Ico.bluetooth, onClick = onPair)
        }
        SoftButton("Join another home", icon = Ico.link, onClick = onJoin)
        if (st.value.me != Sharing.Role.OWNER) SoftButton("Leave this home", danger = true, onClick = SetLeavingTrue(leaving))
    }

    person.value?.let { p ->
        when (confirm.value) {
            "remove" -> AlertDialog(
                onDismissRequest = ClearConfirmAction(confirm),
                confirmButton = { TextButton({ confirm.value = null; RemovePersonAction(scope, done, p)() }) { Text("Remove", color = Ie.red) } },
                dismissButton = { TextButton(CancelConfirmAction(confirm)) { Text("Cancel") } },
                title = { Text("Remove ${p.name}?") },
                text = { Text("${p.name} loses this home and its devices on every phone.", color = Ie.dim, style = Ie.small) },
                containerColor = Ie.cardHi
            )
            "handover" -> AlertDialog(
                onDismissRequest = DismissConfirmAction(confirm),
                confirmButton = { TextButton(ConfirmHandOverAction(scope, confirm, done, p)) { Text("Hand over", color = Ie.amber) } },
                dismissButton = { TextButton(CloseConfirmAction(confirm)) { Text("Cancel") } },
                title = { Text("Make ${p.name} the owner?") },
                text = { Text("You stay in the home as an admin. Only the new owner can hand it back.", color = Ie.dim, style = Ie.small) },
                containerColor = Ie.cardHi
            )
            else -> AlertDialog(
                onDismissRequest = { person.value = null },
                confirmButton = {
                    Column {
                        if (p.role == Sharing.Role.MEMBER && st.value.me == Sharing.Role.OWNER)
                            TextButton(MakeAdmin(scope, done, p)) { Text("Make admin") }
                        if (p.role == Sharing.Role.ADMIN && st.value.me == Sharing.Role.OWNER)
                            TextButton({ scope.launch { MakeMember(done, p).run() } }) { Text("Make member") }
                        if (st.value.me == Sharing.Role.OWNER) TextButton(SetConfirmHandOverAction(confirm)) { Text("Hand the home over") }
                        TextButton(SetConfirmRemoveAction(confirm)) { Text("Remove from home", color = Ie.red) }
                    }
                },
                dismissButton = { TextButton({ person.value = null }) { Text("Close") } },
                title = { Text(p.name) },
                text = { Text(p.role.words, color = Ie.dim, style = Ie.small) },
                containerColor = Ie.cardHi
            )
        }
    }
    if (leaving.value) AlertDialog(
        onDismissRequest = CancelLeave(leaving),
        confirmButton = { TextButton(ConfirmLeave(scope, leaving, msg)) { Text("Leave", color = Ie.red) } },
        dismissButton = { TextButton(CancelLeave(leaving)) { Text("Stay") } },
        title = { Text("Leave this home?") },
        text = { Text("Its devices go from this phone. Someone in it has to invite you again to come back.", color = Ie.dim, style = Ie.small) },
        containerColor = Ie.cardHi
    )
    if (inviting.value) InviteSheet(st, onDismiss = { inviting.value = false })
}

/** One person of the home; a tap opens what can be done about them. */
@Composable
internal fun PersonRow(p: Sharing.Person, mine: Boolean, onRemove: (() -> Unit)?) {
    InfoRow(p.name.ifEmpty { "Someone" } + if (mine) " (you)" else "", p.role.words, icon = Ico.me, onClick = onRemove)
}

/** How long an invite still holds, in whole hours, e.g. "5 h left". */
internal fun hoursLeft(exp: Long): String {
    val h = (exp - System.currentTimeMillis()) / 3_600_000L
    return if (h < 1) "less than an hour left" else "$h h left"
}

internal fun setInviteRole(role: MutableState<Sharing.Role>, r: Sharing.Role) { role.value = r }

internal fun setInviteOldPhones(oldPhones: MutableState<Int>, n: Int) { oldPhones.value = n }

/**
 * Makes an invite for the chosen role. Unless it is asked again, phones of this home that still run
 * an older app are counted first and named, since they cannot let the new person in yet.
 */
internal fun makeInvite(
    scope: CoroutineScope, busy: MutableState<Boolean>, st: State<Sharing.State?>, oldPhones: MutableState<Int>,
    err: MutableState<String>, role: MutableState<Sharing.Role>, code: MutableState<String>, again: Boolean
) {
    if (busy.value || st.value == null) return
    if (!again) Cloud.oldPhones().let { if (it > 0) { setInviteOldPhones(oldPhones, it); return } }
    busy.value = true; err.value = ""
    scope.launch {
        // An owner's home is shared (its keys up, split) before its first invite.
        Cloud.startSharing()?.let { busy.value = false; err.value = it; return@launch }
        val (c, e) = Sharing.createInvite(role.value, Cloud.myName())
        busy.value = false
        if (c != null) code.value = c else err.value = e.orEmpty()
    }
}

/** Picks the role, makes the invite and hands its link on. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InviteSheet(st: State<Sharing.State?>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val oldPhones = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(Sharing.Role.MEMBER) }
    val code = remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Ie.cardHi) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Invite someone", style = Ie.title, color = Ie.text)
            if (code.value.isEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Member", role.value == Sharing.Role.MEMBER, InviteSheetRoleMemberAction(role))
                    if (st.value?.me == Sharing.Role.OWNER) Chip("Admin", role.value == Sharing.Role.ADMIN, InviteSheetRoleAdminAction(role))
                }
                Text(if (role.value == Sharing.Role.ADMIN) "An admin uses every device and can add devices and invite people."
                    else "A member uses every device of the home.", style = Ie.small, color = Ie.dim)
                if (err.value.isNotEmpty()) Banner(err.value, Tone.Bad)
                if (oldPhones.intValue > 0) {
                    Banner("${plural(oldPhones.intValue, "phone")} of this home still run an older ie. Update ${if (oldPhones.intValue == 1) "it" else "them"}, or the new person's phone cannot reach the devices from there.", Tone.Warm)
                    PulseButton("Invite anyway", enabled = !busy.value, onClick = InviteSheetResendAction(oldPhones, scope, busy, st, err, role, code))
                    SoftButton("Back", onClick = InviteSheetResetPhonesAction(oldPhones))
                } else PulseButton(if (busy.value) "Making the invite…" else "Make the invite", enabled = !busy.value,
                    onClick = InviteSheetSubmitAction(scope, busy, st, oldPhones, err, role, code))
            } else {
                Text("Send this link. It works once, for 24 hours. Or they type the code in Join a home.", style = Ie.small, color = Ie.dim)
                Text(code.value.chunked(4).joinToString(" "), style = Ie.number, color = Ie.text)
                PulseButton("Send the link", icon = Ico.link) {
                    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, Sharing.linkFor(code.value)), "Invite"))
                }
                SoftButton("Done", onClick = onDismiss)
            }
        }
    }
}
