package com.mivovo.ie.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Joins a home from an invite, or takes a device shared with you. The code comes from an opened
 * link ([start]), a scanned QR or typed text; anything else in [start] just opens the screen.
 */
@Composable
fun JoinScreen(start: String?, onBack: () -> Unit, onJoined: () -> Unit, onPair: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val typed = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<Sharing.InviteInfo?>(null) }
    val device = remember { mutableStateOf<String?>(null) }
    // Looked up again once signed in: a link opened before sign-in waits under the sign-in wall.
    val signedIn = Cloud.state.collectAsState().value is Cloud.State.SignedIn
    LaunchedEffect(start, signedIn) {
        if (start != null && Sharing.codeIn(start) != null) take(scope, err, info, device, busy, start)
    }

    Page("Join", onBack = onBack) {
        if (err.value.isNotEmpty()) Banner(err.value, Tone.Bad)
        val inv = info.value
        val dv = device.value
        when {
            inv != null -> GlassCard(Modifier.fillMaxWidth()) { JoinScreenContent(inv, busy, scope, onJoined, err) }
            dv != null -> GlassCard(Modifier.fillMaxWidth(), content = { JoinScreenCardContent(busy, scope, dv, onJoined, err)(this) })
            else -> {
                GlassCard(Modifier.fillMaxWidth()) {
                    AccountField(typed.value, JoinScreenTypedInput(typed), "Invite code or link", KeyboardType.Text,
                        onIme = JoinScreenAddClick(busy, typed, scope, err, info, device), enabled = !busy.value)
                }
                PulseButton(if (busy.value) "Looking it up…" else "Continue", enabled = !busy.value && typed.value.isNotBlank(),
                    onClick = JoinScreenAddClick(busy, typed, scope, err, info, device))
                SoftButton("Scan the QR code", icon = Ico.qr, onClick = JoinScreenScanClick(ctx, scope, err, info, device, busy))
            }
        }
        SoftButton("Add a device of your own instead", icon = Ico.plus, onClick = onPair)
    }
}

internal fun setJoinBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }

/**
 * Reads a code out of [text]: a device share is kept for its card, a home invite is looked up so
 * its card shows the home, role and who invited.
 */
internal fun take(
    scope: CoroutineScope, err: MutableState<String>, info: MutableState<Sharing.InviteInfo?>,
    device: MutableState<String?>, busy: MutableState<Boolean>, text: String
) {
    val (code, isDevice) = Sharing.codeIn(text) ?: run { err.value = "That is not an ie invite code or link."; return }
    err.value = ""
    if (isDevice) { device.value = code; return }
    setJoinBusy(busy, true)
    scope.launch {
        val (found, why) = Sharing.lookUp(code)
        setJoinBusy(busy, false)
        info.value = found
        if (why != null) err.value = why
    }
}
