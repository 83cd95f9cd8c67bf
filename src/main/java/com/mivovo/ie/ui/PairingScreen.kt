/*
 * Draws the pairing screen from the shared Pairing state. PairingScreen collects Pairing.step and
 * maps each step to three things: a dial position, a three-part stage bar, and a body. The body is
 * a progress list, a Wi-Fi chooser, a naming form or a set of failure actions. The Wi-Fi chooser
 * hands the chosen network and password to Pairing.sendWifi. The naming form writes the joined
 * device into HomeStore through Pairing.saveJoined, renameDevice and moveDevice, then calls
 * Pairing.reset before reporting the device id. Leaving the screen always ends with Pairing.leave.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Limits
import com.mivovo.ie.pair.Pairing

/**
 * Pairing over Bluetooth, end to end: connect → secure → Wi-Fi → joined → name → done.
 */
@Composable
fun PairingScreen(onBack: () -> Unit, onFinished: (deviceId: String) -> Unit) {
    // Only step is collected, so a change in it triggers recomposition. Pairing.info and
    // Pairing.target are plain reads that are evaluated again on each recomposition.
    val step by Pairing.step.collectAsState()
    val info = Pairing.info
    // The title model falls back in order: the model in info, then the model of the target, then
    // the literal "device".
    val model = info?.model ?: Pairing.target?.model ?: "device"

    // The last journey position reached before a failure; a failed step holds the dial there.
    var lastJourney by remember { mutableIntStateOf(0) }
    // Journey runs from 0 to 4 for the dial. Failed reuses lastJourney, so a failure while Joining
    // keeps the dial at 3 instead of snapping back to 0.
    val journey = when (step) {
        Pairing.Step.Idle, Pairing.Step.Connecting -> 0
        Pairing.Step.Securing -> 1
        is Pairing.Step.ChooseWifi, Pairing.Step.SendingWifi -> 2
        Pairing.Step.Joining -> 3
        is Pairing.Step.Joined -> 4
        is Pairing.Step.Failed -> lastJourney
    }
    // Stage indexes the three bars: 0 is Connect, 1 is Wi-Fi and 2 is Name. For example,
    // SendingWifi gives 1, so Connect draws full and Wi-Fi draws half; -1 marks failure and
    // switches the bars to red.
    val stage = when (step) {
        is Pairing.Step.Idle, is Pairing.Step.Connecting, is Pairing.Step.Securing -> 0
        is Pairing.Step.ChooseWifi, is Pairing.Step.SendingWifi, is Pairing.Step.Joining -> 1
        is Pairing.Step.Joined -> 2
        is Pairing.Step.Failed -> -1
    }

    // The effect is keyed on the journey and on whether the step failed, so it runs again on each
    // change. It records the position only for non-failed steps, which keeps lastJourney at the
    // last real progress point when Failed arrives.
    LaunchedEffect(journey, step is Pairing.Step.Failed) {
        if (step !is Pairing.Step.Failed) lastJourney = journey
    }

    // Saves the joined device once for each id and key.
    val joinedInfo = (step as? Pairing.Step.Joined)?.info
    // The keys are the id and the key. A repeated Joined step carrying the same pair does not save
    // again, and for every other step joinedInfo is null, so nothing is saved.
    LaunchedEffect(joinedInfo?.id, joinedInfo?.key) {
        joinedInfo?.let { saved -> Pairing.saveJoined(saved) }
    }

    // Runs when the screen leaves composition, which includes the exits taken through onBack and
    // onFinished.
    DisposableEffect(Unit) { onDispose { Pairing.leave() } }

    // Back resets the pairing before handing control to onBack.
    Page(
        title = "Adding $model",
        onBack = { Pairing.reset(); onBack() },
    ) {
        StageBar(stage)

        // A smaller dial while a form is on screen.
        val compact = step is Pairing.Step.ChooseWifi || step is Pairing.Step.Joined
        // The dial shrinks from 290dp to 210dp while the Wi-Fi form or the naming form is shown.
        PairingDial(
            stage = journey,
            failed = step is Pairing.Step.Failed,
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 210.dp else 290.dp),
        )

        // Binding step to s lets each branch use the fields of its own step type through a smart
        // cast.
        when (val s = step) {
            is Pairing.Step.Idle, is Pairing.Step.Connecting, is Pairing.Step.Securing, is Pairing.Step.SendingWifi, is Pairing.Step.Joining -> {
                Progress(s)
            }

            is Pairing.Step.ChooseWifi -> WifiChoice(s)
            is Pairing.Step.Joined -> NameAndRoom(s.info, onFinished)
            is Pairing.Step.Failed -> {
                EmptyState(
                    icon = null, title = "Not paired yet", body = s.message,
                )
                // The first matching action wins. A password retry outranks looking again, and
                // when neither applies the only choice is to reset and go back.
                when {
                    s.canRetryPassword -> PulseButton(
                        label = "Try again",
                        onClick = Pairing::retryPassword,
                    )
                    s.canLookAgain -> {
                        PulseButton(label = "Look again", icon = Ico.wifi, onClick = Pairing::lookAgain)
                        // This is the secondary exit. It resets the pairing the same way the back
                        // arrow does.
                        SoftButton(label = "Start again", onClick = { Pairing.reset(); onBack() })
                    }
                    else -> PulseButton(
                        label = "Start again",
                        onClick = { Pairing.reset(); onBack() },
                    )
                }
                Text(
                    "Still stuck? Switch the device off and on, and keep the phone within a few metres of it.",
                    color = Ie.dim, style = Ie.small,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Three stage marks for the whole journey. */
@Composable
private fun StageBar(stage: Int) {
    // Each label gets one bar and one caption, and its position i is compared with stage.
    val labels = listOf("Connect", "Wi-Fi", "Name")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, label ->
            val fill by animateFloatAsState(
                targetValue = when {
                    // A bar is full for stages already passed, half for the current one and empty
                    // beyond it. With stage 1, Connect is 1f, Wi-Fi is 0.5f and Name is 0f. On
                    // failure (-1) every target is 0f while the fill draws red.
                    stage > i -> 1f
                    stage == i -> 0.5f
                    else -> 0f
                },
                animationSpec = tween(500), label = "stage",
            )
            Column(Modifier.weight(1f)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Ie.well),
                ) {
                    // The inner box is the fill. It covers the animated fraction of the track's
                    // width.
                    Box(
                        Modifier
                            .fillMaxWidth(fill)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (stage < 0) Brush.linearGradient(listOf(Ie.red, Ie.red))
                                else Ie.pulse,
                            ),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Captions are bright up to and including the current stage. With stage -1, every
                // caption is faint.
                Text(
                    label,
                    color = if (stage >= i) Ie.text else Ie.faint,
                    style = Ie.small,
                )
            }
        }
    }
}

/**
 * Lists the four transport steps, with a check on finished lines, a spinner on the current line
 * and a faint icon on later lines. The current step decides which line is current.
 */
@Composable
private fun Progress(step: Pairing.Step) {
    // Only the line being acted on spins.
    val lines = listOf(
        Ico.bluetooth to "Connected over Bluetooth",
        Ico.lock to "Secure session with the pairing code",
        Ico.wifi to "Wi-Fi details sent securely",
        Ico.home to "Device joining your Wi-Fi",
    )
    // Done is the index of the line in progress. Idle and any other step fall back to 0, so Idle
    // looks the same as Connecting.
    val done = when (step) {
        is Pairing.Step.Connecting -> 0
        is Pairing.Step.Securing -> 1
        is Pairing.Step.SendingWifi -> 2
        is Pairing.Step.Joining -> 3
        else -> 0
    }
    Spacer(Modifier.height(8.dp))
    GlassCard(Modifier.fillMaxWidth()) {
        lines.forEachIndexed { i, (icon, label) ->
            val fill by animateColorAsState(
                when {
                    // Finished lines get a green tint, the current line a cyan tint, and later
                    // lines the plain well colour. The colour animates whenever done moves.
                    i < done -> Ie.green.copy(alpha = 0.18f)
                    i == done -> Ie.cyan.copy(alpha = 0.16f)
                    else -> Ie.well
                },
                label = "sb",
            )
            Row(
                Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(fill),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        i < done -> Icon(Ico.check, null, Modifier.size(20.dp), Ie.green)
                        i == done -> CircularProgressIndicator(
                            color = Ie.cyan, strokeWidth = 2.5.dp,
                            modifier = Modifier.size(20.dp),
                        )
                        else -> Icon(icon, null, Modifier.size(18.dp), Ie.faint)
                    }
                }
                Spacer(Modifier.width(14.dp))
                // Labels are bright for finished lines and the current line, and faint for lines
                // not yet reached.
                Text(
                    label,
                    color = if (i <= done) Ie.text else Ie.faint,
                    style = Ie.text15,
                )
            }
        }
    }
    Banner("Keep your phone near the device until this finishes.", icon = Ico.bluetooth)
}

// ──────────────────────────────── Wi-Fi chooser ────────────────────────────────

@Composable
private fun WifiChoice(wifi: Pairing.Step.ChooseWifi) {
    // Opens on the network and password used last.
    var ssid by remember { mutableStateOf(Pairing.lastSsid ?: wifi.networks.firstOrNull()?.ssid ?: "") }
    // The remembered password from the last attempt prefills the field. The remember means the
    // initial value is read only once per entry into this step.
    var pass by remember { mutableStateOf(Pairing.lastPassword ?: "") }
    // Controls whether the password is shown in plain text. It starts hidden.
    var show by remember { mutableStateOf(false) }
    // Suggest the first scanned network while the field is still empty.
    LaunchedEffect(wifi.networks.isNotEmpty()) {
        // The effect is keyed on whether the list is non-empty, so it fires when the first scan
        // results arrive. It fills the field only if it is still empty, so a remembered or typed
        // name is never replaced.
        if (ssid.isEmpty() && wifi.networks.isNotEmpty()) ssid = wifi.networks.first().ssid
    }

    Banner(
        "These are the networks the device can see. It works on 2.4 GHz Wi-Fi " +
            "only, so 5 GHz networks are not listed.",
        icon = Ico.wifi,
    )
    SectionTitle(
        if (wifi.scanning) "Looking for Wi-Fi…" else "Choose your Wi-Fi",
    ) {
        // While a scan runs, a small spinner takes the place of the Search again link, so a second
        // scan can't be started from here mid-scan.
        if (wifi.scanning) CircularProgressIndicator(
            color = Ie.cyan,
            strokeWidth = 2.dp,
            modifier = Modifier.size(16.dp),
        )
        else Text(
            "Search again",
            color = Ie.cyan,
            style = Ie.small.copy(fontSize = 13.sp),
            modifier = Modifier.pressable { Pairing.scanWifi() },
        )
    }
    when {
        // A failed scan takes precedence over the no-networks message, so only one of the two
        // appears.
        wifi.scanFailed -> Banner(
            "The device did not answer the search. Type your Wi-Fi name below " +
                "and tap Connect, or Search again. If it still does not work, " +
                "switch the device off and on 3 times, quickly, and add it again.",
            tone = Tone.Bad,
        )
        wifi.networks.isEmpty() && !wifi.scanning ->
            Text(
                "No networks found. Move the device closer to the router and search again.",
                color = Ie.dim, style = Ie.small,
            )
    }
    // Shows at most 16 networks. A row counts as picked only when its ssid matches the field
    // exactly, including case and spaces.
    wifi.networks.take(16).forEachIndexed { i, n ->
        val picked = n.ssid == ssid
        val ring by animateColorAsState(
            if (picked) Ie.cyan else Ie.cyan.copy(alpha = 0f), label = "b",
        )
        // Tapping a row copies its ssid into the shared field, so the text field below shows the
        // same value.
        Row(
            Modifier.fillMaxWidth().enter(i)
                .pressable { ssid = n.ssid }
                .glass(18.dp)
                .border(1.5.dp, ring, RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ico.wifi, null, Modifier.size(20.dp), if (picked) Ie.cyan else Ie.dim)
            Spacer(Modifier.width(12.dp))
            Text(n.ssid, color = Ie.text, style = Ie.head.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
            // Marks networks flagged as open, where the password can be left empty.
            if (n.open) Text("open", color = Ie.faint, style = Ie.small)
            if (picked) Icon(Ico.check, null, Modifier.padding(start = 8.dp).size(18.dp), Ie.cyan)
        }
    }

    // Edits the same ssid state as the rows. Typing a name that exactly matches a listed network
    // highlights that row.
    OutlinedTextField(
        ssid, { ssid = it }, label = { Text("Or type your network name") },
        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        textStyle = Ie.text15.copy(color = Ie.text),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line,
            cursorColor = Ie.cyan,
        ),
    )
    OutlinedTextField(
        pass, { pass = it }, label = { Text("Password") },
        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        textStyle = Ie.text15.copy(color = Ie.text),
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            Text(
                if (show) "Hide" else "Show", color = Ie.cyan,
                style = Ie.small,
                modifier = Modifier.pressable { show = !show }.padding(8.dp),
            )
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line,
            cursorColor = Ie.cyan,
        ),
    )
    // Warns about characters outside printable ASCII and about a space at either end.
    when {
        // Only one warning shows at a time, and the non-ASCII check wins. Any code above 126 trips
        // it, for example é at 233, while control codes below 32 are not flagged.
        pass.any { it.code > 126 } -> Banner(
            "The password has characters from another keyboard. Check the " +
                "keyboard language.",
            tone = Tone.Bad,
        )
        pass.isNotEmpty() && (pass.first() == ' ' || pass.last() == ' ') -> Banner(
            "The password starts or ends with a space. Remove it unless your " +
                "Wi-Fi password really has one.",
            tone = Tone.Bad,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Ico.lock, null, Modifier.size(14.dp), Ie.faint)
        Spacer(Modifier.width(6.dp))
        Text(
            "Sent to the device over encrypted Bluetooth. Never stored on a server.",
            color = Ie.faint, style = Ie.small,
        )
    }
    // Connect is enabled when the ssid has a non-space character, and the password may be empty.
    // The password is sent exactly as typed. A typed " Home " that is not in the list goes out as
    // "Home".
    PulseButton(
        label = "Connect", icon = Ico.wifi, enabled = ssid.isNotBlank(),
        onClick = {
            // A listed network is sent as is; a typed name is trimmed.
            val isChosen = ssid in wifi.networks.map { it.ssid }
            Pairing.sendWifi(if (isChosen) ssid else ssid.trim(), pass)
        },
    )
}

// ──────────────────────────────── Joined ────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NameAndRoom(info: Pairing.Info, onDone: (String) -> Unit) {
    // Reading .value here subscribes to HomeStore data, so room fullness is checked again whenever
    // the store changes.
    val data = HomeStore.data.collectAsState().value
    val rooms = data.rooms
    // Kind.of maps the raw kind of the device to the entry whose label serves as the default name.
    val kind = Kind.of(info.kind)
    var name by remember {
        // The default name falls back to the kind label when the device name is blank or equals
        // its model. For a device whose name and model are both the model string, the label is
        // used instead.
        mutableStateOf(if (info.name.isBlank() || info.name == info.model) kind.label else info.name)
    }
    // never open on a room that is already full
    var roomId by remember { mutableStateOf(Limits.roomWithSpace(data, rooms.firstOrNull()?.id, info.id)) }

    Text(
        "${info.model} is on your Wi-Fi", color = Ie.text, style = Ie.title,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )
    Text(
        "${kind.label} · firmware ${info.fw}", color = Ie.dim, style = Ie.small,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(4.dp))
    // Input is cut to 32 characters on each change, so a longer pasted name is silently truncated.
    OutlinedTextField(
        name, { name = it.take(32) }, label = { Text("Name it") },
        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        textStyle = Ie.text15.copy(color = Ie.text),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line,
            cursorColor = Ie.cyan,
        ),
    )

    SectionTitle("Room")
    // Only rooms that Limits does not report as full for this device get a chip. The chip whose id
    // matches roomId shows as selected.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Full rooms are not offered.
        rooms.filterNot { Limits.roomFull(data, it.id, info.id) }.forEach { room ->
            Chip(room.name, roomId == room.id) { roomId = room.id }
        }
    }

    Spacer(Modifier.height(4.dp))
    // Done needs a non-blank name. The steps run in order: save the device, store the trimmed
    // name, move it to roomId, clear the pairing state, then report the id. This way the rename
    // and the move act on a device that is already saved.
    PulseButton(
        label = "Done", icon = Ico.check, enabled = name.isNotBlank(),
        onClick = {
            Pairing.saveJoined(info)
            HomeStore.renameDevice(info.id, name.trim())
            HomeStore.moveDevice(info.id, roomId)
            Pairing.reset()
            onDone(info.id)
        },
    )
}
