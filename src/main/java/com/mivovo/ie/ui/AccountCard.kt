/*
 * Shows the cloud account and backup card, plus the account dialogs that can appear on top of the
 * app. AccountCard and CloudDialogs both collect Cloud.state and branch on its State subtypes. The
 * card uses the state to pick a one-line status and a set of actions. Local remembered state
 * drives a two-step password change (confirm, then code plus new password) and a sign-out
 * confirmation. The delete flag lives in AccountUi.confirmDelete instead, so the card sets it and
 * CloudDialogs reacts to it. Button handlers are action objects that receive MutableState holders,
 * which lets them change dialog state from outside the composable body.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Sharing

/**
 * The sign-in / backup account card. Shows the backup status and, depending on the cloud
 * state, the sign-in, password change, sign-out and delete actions.
 *
 * A home backed up by an older version of the app needs its recovery code once instead.
 */
@Composable
fun AccountCard(modifier: Modifier = Modifier, onAccount: () -> Unit) {
    // collectAsState recomposes the card on every emission of Cloud.state, so both `when` blocks
    // below always reflect the latest state.
    val st by Cloud.state.collectAsState()
    val ctx = LocalContext.current
    // Each piece of state is kept both as a MutableState holder (the ...S value) and as a
    // delegated var. The var is read and written inline, while the holder is handed to action
    // objects that update it. remember keeps these across recompositions, but they reset when the
    // card leaves composition.
    val confirmOutS = remember { mutableStateOf(false) }; var confirmOut by confirmOutS
    val confirmPwS = remember { mutableStateOf(false) }; var confirmPw by confirmPwS
    val pwCodeS = remember { mutableStateOf<String?>(null) }; var pwCode by pwCodeS
    val codeS = remember { mutableStateOf("") }; var code by codeS
    val newPwS = remember { mutableStateOf("") }; var newPw by newPwS
    val pwBusyS = remember { mutableStateOf(false) }; var pwBusy by pwBusyS
    val pwErrorS = remember { mutableStateOf<String?>(null) }; var pwError by pwErrorS
    // Holds a message and whether it is positive; the SignedIn branch shows it as a good Notice
    // when true and as a bad one when false.
    val noteS = remember { mutableStateOf<Pair<String, Boolean>?>(null) }; var note by noteS // text, positive?

    GlassCard(modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.cloud, Ie.cyan, Ie.cyan.copy(alpha = 0.14f))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Account & backup", color = Ie.text, style = Ie.title.copy(fontSize = 17.sp))
                // Binding `cur` lets each branch smart-cast to its subtype and read fields such as
                // `what`, `pending` or `lastSync`.
                val s = when (val cur = st) {
                    Cloud.State.Unavailable -> "Saved on this phone"
                    is Cloud.State.SignedOut -> "Not signed in"
                    is Cloud.State.Working -> cur.what
                    is Cloud.State.VerifyEmail -> "Email not confirmed yet"
                    is Cloud.State.NeedCode -> "Recovery code needed"
                    is Cloud.State.SignedIn -> {
                        // Precedence is pending, then error, then time. For example, pending =
                        // true with an error still reads "Backing up…", and only a state that is
                        // neither pending nor failed shows the ago() text.
                        if (cur.pending) "Backing up…"
                        else if (cur.error != null) "Not backed up yet"
                        else "Backed up " + ago(cur.lastSync)
                    }
                }
                Text(s, color = Ie.dim, style = Ie.small)
            }
            // The spinner appears only for Working, matching the "One moment…" body below.
            if (st is Cloud.State.Working) {
                CircularProgressIndicator(Modifier.padding(4.dp).width(20.dp).height(20.dp), color = Ie.cyan, strokeWidth = 2.dp)
            }
        }

        Spacer(Modifier.height(10.dp))

        // A second `when` on the same snapshot picks the body; `s` is a local so smart casts hold
        // across the branch.
        when (val s = st) {
            Cloud.State.Unavailable -> {
                Text(
                    "Your home is kept on this phone and in its Google backup. Account sign-in is not set up in this build.",
                    color = Ie.dim, style = Ie.small
                )
            }

            is Cloud.State.SignedOut -> {
                // The offline-restore notice is placed above any sign-in error, so both can show
                // at once.
                if (s.restoredOffline) {
                    Notice(
                        "Your home came back from this phone's Google backup. Sign in to keep it backed up.",
                        good = true
                    )
                    Spacer(Modifier.height(10.dp))
                }
                s.error?.let {
                    Notice(it, bad = true)
                    Spacer(Modifier.height(10.dp))
                }
                Text(
                    "Sign in to back up your home — devices, names, rooms and scenes. " +
                        "After a reinstall or on a new phone, just sign in to get it back. " +
                        "It is stored encrypted and locked to your account.",
                    color = Ie.dim, style = Ie.small
                )
                Spacer(Modifier.height(12.dp))
                // A new SignInAction is built with the current context on each recomposition.
                PulseButton(
                    "Continue with Google", Modifier.fillMaxWidth(), icon = Ico.me,
                    onClick = SignInAction(ctx)
                )
                Spacer(Modifier.height(10.dp))
                // Email sign-in goes through the caller's onAccount callback. The VerifyEmail
                // branch reuses that same callback to finish setup.
                SoftButton(
                    "Continue with email", onClick = onAccount, icon = Ico.mail
                )
            }

            is Cloud.State.Working -> {
                Text("One moment…", color = Ie.dim, style = Ie.small)
            }

            is Cloud.State.VerifyEmail -> {
                Text(
                    "Type the code we emailed to ${s.email} to start backing up. " +
                        "Nothing is backed up until then.",
                    color = Ie.dim, style = Ie.small
                )
                Spacer(Modifier.height(12.dp))
                PulseButton("Finish setting up", Modifier.fillMaxWidth(),
                    icon = Ico.mail, onClick = onAccount)
                Spacer(Modifier.height(4.dp))
                // Cloud.cancelVerify() leaves the unconfirmed-email flow so a different address
                // can be used.
                InfoRow("Use a different email", valueColor = Ie.dim,
                    icon = Ico.back, onClick = { Cloud.cancelVerify() })
            }

            is Cloud.State.NeedCode -> {
                // In NeedCode the card only explains the situation; the code entry itself is the
                // dialog shown by CloudDialogs.
                Text(
                    "This home was backed up by an older version of the app, which kept its " +
                        "key behind a recovery code. Enter that code once.",
                    color = Ie.dim, style = Ie.small
                )
            }

            is Cloud.State.SignedIn -> {
                s.error?.let {
                    Notice(it, bad = true)
                    Spacer(Modifier.height(8.dp))
                }
                // The pair is destructured so `ok` picks the good or bad style. Exactly one of
                // good and bad is true.
                note?.let { (msg, ok) ->
                    Notice(msg, good = ok, bad = !ok)
                    Spacer(Modifier.height(8.dp))
                }

                Column(
                    Modifier.padding(horizontal = 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // An empty email falls back to "your account" instead of leaving a blank
                    // value.
                    InfoRow("Signed in", s.email.ifEmpty { "your account" },
                        icon = Ico.me, trailing = { Icon(Ico.check, null, tint = Ie.green) })
                    HorizontalDivider(color = Ie.line)

                    // Cloud.usesPassword() is called on every recomposition, so the row appears or
                    // disappears with the account's sign-in method.
                    if (Cloud.usesPassword()) {
                        InfoRow("Change password", icon = Ico.edit,
                            onClick = { confirmPw = true })
                        HorizontalDivider(color = Ie.line)
                    }

                    InfoRow("Sign out", icon = Ico.back, onClick = { confirmOut = true })
                    HorizontalDivider(color = Ie.line)

                    // The flag is global, not local, so the delete dialog is drawn by CloudDialogs
                    // wherever it is placed, and it outlives this card.
                    InfoRow(
                        "Delete cloud backup", valueColor = Ie.dim,
                        icon = Ico.trash, onClick = { AccountUi.confirmDelete = true }
                    )
                }
            }
        }
    }

    // Ask first.
    if (confirmPw) {
        // The email comes from the current state. If the state is no longer SignedIn it is empty,
        // and the dialog text falls back to "your address".
        val email = (st as? Cloud.State.SignedIn)?.email.orEmpty()
        // ResetPasswordAction receives the holders for confirmPw, pwCode, code, newPw, pwError and
        // note. The second dialog below opens whenever pwCode is non-null, and uses that value as
        // the email.
        AlertDialog(
            onDismissRequest = { confirmPw = false },
            confirmButton = {
                TextButton(ResetPasswordAction(email, confirmPwS, pwCodeS, codeS, newPwS, pwErrorS, noteS)) { Text("Email me a code") }
            },
            dismissButton = {
                TextButton({ confirmPw = false }) { Text("Cancel") }
            },
            title = { Text("Change your password?") },
            text = {
                Text(
                    "We email ${email.ifEmpty { "your address" }} a 6-digit code to set a " +
                        "new password. Your password stays as it is until you use that code.",
                    color = Ie.dim, style = Ie.small
                )
            },
            containerColor = Ie.cardHi
        )
    }

    // Second step: the code and the new password together.
    pwCode?.let { email ->
        AlertDialog(
            onDismissRequest = { if (!pwBusy) pwCode = null },
            confirmButton = {
                TextButton(
                    enabled = !pwBusy,
                    onClick = ConfirmResetAction(email, codeS, newPwS, pwErrorS, pwBusyS, pwCodeS, noteS)
                ) {
                    // While pwBusy is true, both buttons are disabled and the dismiss request is
                    // ignored, so the dialog cannot close mid-request.
                    Text(if (pwBusy) "Setting…" else "Set password")
                }
            },
            dismissButton = {
                TextButton({ pwCode = null }, enabled = !pwBusy) { Text("Cancel") }
            },
            title = { Text("Reset from email") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Type the code we emailed to $email and a new password (at least 8 characters).",
                        color = Ie.dim, style = Ie.small
                    )
                    Spacer(Modifier.height(10.dp))
                    // Editing either field clears pwError, so an old error disappears as soon as
                    // the user corrects their input.
                    AccountField(
                        code, { code = it; pwError = null }, "Code from the email",
                        keyboard = KeyboardType.NumberPassword, enabled = !pwBusy
                    )
                    Spacer(Modifier.height(8.dp))
                    AccountField(
                        newPw, { newPw = it; pwError = null }, "New password",
                        keyboard = KeyboardType.Password, secret = true,
                        ime = ImeAction.Done, enabled = !pwBusy
                    )
                    pwError?.let {
                        Spacer(Modifier.height(8.dp))
                        Notice(it, bad = true)
                    }
                }
            },
            containerColor = Ie.cardHi
        )
    }

    // Ask first.
    if (confirmOut) {
        // The sign-out button calls Cloud.signOut() and then closes the dialog in the same click.
        // Cancel or an outside tap only closes it.
        AlertDialog(
            onDismissRequest = { confirmOut = false },
            confirmButton = {
                TextButton({ Cloud.signOut(); confirmOut = false }) { Text("Sign out") }
            },
            dismissButton = {
                TextButton({ confirmOut = false }) { Text("Cancel") }
            },
            title = { Text("Sign out of cloud backup?") },
            text = {
                Text(
                    "This phone stops backing up with this account. Your home and its " +
                        "devices are not deleted — they still work here. You can sign in again any time.",
                    color = Ie.dim, style = Ie.small
                )
            },
            containerColor = Ie.cardHi
        )
    }
}

/** Shows the cloud dialogs: deleting the account and entering a recovery code. */
@Composable
fun CloudDialogs() {
    // Collects the same Cloud.state flow as the card, so the recovery-code dialog follows NeedCode
    // on its own.
    val st by Cloud.state.collectAsState()

    // The delete dialog takes precedence: while it is open, the recovery-code dialog is hidden
    // even in NeedCode, so at most one of them shows.
    if (AccountUi.confirmDelete) {
        DeleteDialog(onDismiss = { AccountUi.confirmDelete = false })
    } else {
        (st as? Cloud.State.NeedCode)?.let { s ->
            EnterCodeDialog(
                error = s.error,
                checking = s.checking,
                onDone = EnterCodeAction,
                onCancel = CloudDialogSignOutAction,
                onStartOver = StartOverAction,
                onDelete = CloudDialogShowDeleteAction
            )
        }
    }
}

/**
 * Each remembered value is captured once, when the dialog enters composition, so the wording stays
 * fixed even if cloud, sharing or home state changes during the delete. The action object gets the
 * busy, error and password holders plus onDismiss.
 */
@Composable
private fun DeleteDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val needsPassword = remember { Cloud.deleteNeedsPassword() }
    val hasPassword = remember { Cloud.usesPassword() }
    val unconfirmed = remember { Cloud.state.value is Cloud.State.VerifyEmail }
    val member = remember { Cloud.inOthersHome() }
    // Counts people other than the user, e.g. 3 people gives 2 others. Zero or fewer falls through
    // to the plain wording below.
    val others = remember { Sharing.state.value.people.size - 1 }
    val homeName = remember { HomeStore.data.value.homeName }
    val passwordS = remember { mutableStateOf("") }; var password by passwordS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val errorS = remember { mutableStateOf<String?>(null) }; var error by errorS

    // Outside taps and Cancel are ignored while busy, so the dialog stays up until
    // DeleteDialogConfirm finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = DeleteDialogConfirm(ctx, busyS, errorS, passwordS, onDismiss)
            ) {
                Text(if (busy) "Deleting…" else "Delete", color = Ie.amber)
            }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !busy) { Text("Cancel") }
        },
        title = {
            Text(if (unconfirmed) "Delete this account?" else "Delete cloud backup?",
                style = Ie.title)
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Cases are checked in order. An unconfirmed account wins over membership, and
                // membership wins over sharing. For example, a non-member with 1 other person gets
                // "The other person in it lose the home too."
                val what = when {
                    unconfirmed -> "Nothing was backed up with it yet: only the account goes. "
                    member -> "This deletes your account. " +
                        "You leave \"$homeName\": its devices go from this phone and your access to them is taken away. "
                    others > 0 -> "This deletes your account and the cloud copy of your home. " +
                        "The ${if (others == 1) "other person" else "$others other people"} " +
                        "in it lose the home too. "
                    else -> "This deletes your account and the cloud copy of your home. "
                }
                // A required password wins over the optional one. With a password that is not
                // required, an empty field means confirming through Google instead.
                val how = when {
                    needsPassword -> "Type your password to confirm. "
                    hasPassword -> "Type your password, or leave it empty and confirm with Google. "
                    else -> "Google asks you to confirm the account once more. "
                }
                // A member leaving someone else's home loses its devices from this phone, so the
                // "phone keeps the home" sentence is dropped for them.
                val homePart = if (member) "" else
                    "This phone keeps the home and every device keeps working."
                Text(what + how + homePart, color = Ie.dim, style = Ie.small)
                // The password field appears only when the account uses a password. Typing clears
                // any earlier error.
                if (hasPassword) {
                    Spacer(Modifier.height(12.dp))
                    AccountField(password, { password = it; error = null }, "Password",
                        keyboard = KeyboardType.Password, secret = true,
                        ime = ImeAction.Done, enabled = !busy)
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Ie.amber, style = Ie.small)
                }
            }
        },
        containerColor = Ie.cardHi
    )
}

/**
 * "Enter this home's code": the one-time recovery for homes backed up by an older version
 * of the app. If the code is lost, the home can be started over or the old backup deleted.
 */
@Composable
private fun EnterCodeDialog(
    error: String?,
    checking: Boolean,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
    onStartOver: () -> Unit,
    onDelete: () -> Unit
) {
    // `v` is set by the field's callback on each change and is what onDone receives. Both
    // remembers run before the branch below, so the typed code survives a trip to the "lost"
    // screen and back.
    var v by remember { mutableStateOf("") }
    var lost by remember { mutableStateOf(false) }

    // While `lost` is true, the help dialog replaces the main one, and the early return keeps the
    // two from ever showing together.
    if (lost) {
        AlertDialog(
            onDismissRequest = { lost = false },
            confirmButton = {
                TextButton({ onStartOver(); lost = false }) { Text("Start over with a new home") }
            },
            dismissButton = {
                Row {
                    // Both choices also reset `lost`, so the main dialog can come back if the
                    // state is still NeedCode.
                    TextButton({ onDelete(); lost = false }) {
                        Text("Delete the old backup", color = Ie.amber)
                    }
                    TextButton({ lost = false }) { Text("Back") }
                }
            },
            title = { Text("Can't find the code?") },
            text = {
                Text(
                    "Without the code this home can't be opened, by anyone, ever. The app " +
                        "keeps no copy of it.\n\n" +
                        "• Start over: this phone's home is wiped and a new one begins. The " +
                        "physical units are not affected and can be added again.\n" +
                        "• Delete the old backup: the stranded data is removed from Google's " +
                        "backup so it stops wasting space and stops signing units into a home " +
                        "you can't open.",
                    color = Ie.dim, style = Ie.small
                )
            },
            containerColor = Ie.cardHi
        )
        return
    }

    // The empty dismiss handler means outside taps do nothing; the dialog only closes through "Not
    // now" or when the state leaves NeedCode.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(enabled = !checking, onClick = { onDone(v) }) {
                Text(if (checking) "Checking…" else "Open the home")
            }
        },
        dismissButton = {
            TextButton(onCancel, enabled = !checking) { Text("Not now") }
        },
        title = { Text("Enter this home's code") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "This home was backed up by an older version of the app. Type the " +
                        "20-character code it showed you, once — after that it is never asked again.",
                    color = Ie.dim, style = Ie.small
                )
                Spacer(Modifier.height(10.dp))
                // A limit of 30 leaves room for separators: 20 characters in groups of four with
                // four dashes is 24.
                FocusedField(
                    "", { v = it }, "XXXX-XXXX-XXXX-XXXX-XXXX",
                    maxLength = 30
                )
                // The error comes from the NeedCode state, so it updates with each check Cloud
                // reports.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = Ie.amber, style = Ie.small)
                }
                Spacer(Modifier.height(4.dp))
                TextButton({ lost = true }) { Text("I can't find the code") }
            }
        },
        containerColor = Ie.cardHi
    )
}

/**
 * Formats the last sync time. Zero or a negative value means no sync has been recorded and shows a
 * dash.
 */
private fun ago(t: Long): String {
    if (t <= 0) return "—"
    // Integer division rounds down, so a time in the future gives a negative value and reads "just
    // now".
    val min = (System.currentTimeMillis() - t) / 60_000
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        // Hours are used up to 48 h, then days. For example, 90 min gives "1 h ago", 2879 min
        // gives "47 h ago", and 2880 min gives "2 days ago".
        min < 60 * 48 -> "${min / 60} h ago"
        else -> "${min / (60 * 24)} days ago"
    }
}
