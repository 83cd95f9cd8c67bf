/*
 * Shows the settings page for one saved device, joining its stored record from HomeStore with its
 * live status from DeviceHub, both looked up by id. The top-level composable owns the shared UI
 * state: the notice line, the rename and licence flags, and a confirm string naming the pending
 * action ("update", "pair", "reset" or "remove"). The cards below only write that state through
 * callbacks, and the dialogs are drawn after the page from it. On arrival the device is rechecked
 * and refreshed, and if the id disappears from the home the screen leaves once through onRemoved.
 * The header draws three animated half-circle meters for signal, firmware and licence.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Updates
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.FirmwareList
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Per-device settings: a live header (picture, name, status, signal, firmware,
// licence), then update, Wi-Fi, licence, screens and the remove/reset actions.

@Composable
fun DeviceSettingsScreen(id: String, onBack: () -> Unit, onRemoved: () -> Unit) {
    val home by HomeStore.data.collectAsState()
    val live by DeviceHub.live.collectAsState()
    val device = home.devices.firstOrNull { it.id == id }
    // gone makes leave run onRemoved at most once, even when the remove dialog calls leave and the
    // missing-device effect then calls it again.
    val gone = remember { mutableStateOf(false) }
    val leave = { if (!gone.value) { gone.value = true; onRemoved() } }
    // When the id is no longer in the home, whether removed here or elsewhere, the screen leaves
    // from an effect rather than during composition and draws nothing; the early return keeps the
    // code below from using a null device.
    if (device == null) { LaunchedEffect(Unit) { leave() }; return }
    // Before the hub has an entry for this id, a Live built from the saved host is used, so the
    // other live fields take Live's own defaults.
    val l = live[id] ?: Live(host = device.host)
    val scope = rememberCoroutineScope()

    // msg is the single notice shown under the header; cards and dialog callbacks put their
    // outcome text here.
    var msg by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // What the two-step confirmation is for; null means no dialog is showing.
    var confirm by remember { mutableStateOf<String?>(null) }
    var licensing by remember { mutableStateOf(false) }
    // Read so the screen recomposes when the jobs or the catalog change.
    Updates.jobs.collectAsState().value
    // The job is looked up by id and the running firmware; a null job means no update has been
    // started for this device.
    val job = Updates.jobFor(id, l.fw)
    Updates.catalog.collectAsState().value
    // update is null when nothing newer is available, which hides the update card unless a job
    // exists and shows the firmware meter as plain "Firmware".
    val update = Updates.available(device, l.fw)
    // updating is true only for an existing job whose busy flag is set, and KeepAwake follows that
    // flag on each recomposition.
    val updating = job?.let { it.busy } == true
    KeepAwake(updating)

    // Arrived here: look again, fresh, and pull the device's settings.
    LaunchedEffect(id) { DeviceHub.recheck(id); DeviceHub.refresh(id) }

    Page("Device settings", onBack, device.name) {

        DeviceHero(device, l, update != null)

        msg?.let { Notice(it) }

        // Firmware: available, downloading, flashing, the outcome, in one card
        // that resizes in place.
        if (update != null || job != null) {
            // The card resizes in place as the job moves from offer to download, flashing and
            // outcome.
            IeCard(Modifier.animateContentSize()) {
                UpdateCard(device, l, update, job, confirm) { confirm = it }
            }
        }

        IeCard {
            WifiCard(device, renaming) { renaming = it }
        }

        IeCard {
            LicenceCard(device, l, update, licensing) { licensing = it }
        }

        // Display-kind devices get no displays card, since that card lists the displays this
        // device appears on.
        if (Kind.of(device.kind) != Kind.DISPLAY) {
            DisplaysCard(device, l) { msg = it }
        }

        ShareCard(device, leave)

        // noAcc is true when device.acc is empty; it alone decides whether Factory reset is
        // offered, and it is passed to the actions card.
        val noAcc = device.acc.isEmpty()
        IeCard { ActionsCard(id, noAcc, scope, onConfirm = { confirm = it }) { msg = it } }

        // In a shared home, Remove shows only to those who can manage it, or
        // for a device shared to this phone.
        val t = Sharing.state.collectAsState().value
        // Worked cases: not a shared home gives "Remove from this phone"; a shared home where this
        // phone can manage it and the device has no share gives "Remove from this home"; a device
        // with a share gives "Remove from this phone".
        if (!t.shared || t.canManage || device.share != null) {
            val sharedHome = t.shared && device.share == null
            SecondaryButton(if (sharedHome) "Remove from this home"
                            else "Remove from this phone") { confirm = "remove" }
        }
        if (noAcc)
            SecondaryButton("Factory reset", danger = true) { confirm = "reset" }
    }

    if (renaming) {
        // The name state is remembered inside the if, so it starts again from device.name each
        // time the dialog opens.
        var name by remember { mutableStateOf(device.name) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                val trimmed = name.trim()
                val ok = trimmed.toByteArray(Charsets.UTF_8).size <= 32 &&
                    trimmed.isNotEmpty()
                TextButton(enabled = ok, onClick = {
                    renaming = false
                    scope.launch { DeviceHub.rename(id, trimmed); msg = "Renamed" }
                }) { Text("Save") }
            },
            dismissButton = { TextButton({ renaming = false }) { Text("Cancel") } },
            title = { Text("Rename") },
            text = {
                Column {
                    FocusedField(device.name, { name = it })
                    // The device stores at most 32 bytes of UTF-8.
                    if (name.trim().toByteArray(Charsets.UTF_8).size > 32) {
                        // The check counts bytes, not letters. A 12-letter Latin name is 12 bytes,
                        // but 12 Devanagari letters take 3 bytes each in UTF-8, which makes 36
                        // bytes, over the 32 limit, so Save stays disabled.
                        Text("Too long for the device. Shorten it a little (Hindi letters take more room).",
                            color = Ie.amber, style = Ie.small)
                    }
                }
            })
    }

    if (licensing) {
        // code starts empty on every opening of the dialog, because its state lives inside the if.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { licensing = false },
            confirmButton = {
                TextButton({
                    licensing = false
                    // The dialog closes first, then the trimmed code is sent; whatever text
                    // DeviceHub.license returns becomes the notice.
                    scope.launch { msg = DeviceHub.license(id, code.trim()) }
                }) { Text("Send") }
            },
            dismissButton = { TextButton({ licensing = false }) { Text("Cancel") } },
            title = { Text("Licence") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "Send this device's MAC to Example Corp; the code you get back works on this unit only.",
                        fontSize = 14.sp,
                    )
                    // The id is shown as a MAC: "a1b2c3d4e5f6" is uppercased, cut into pairs and
                    // joined, giving "A1:B2:C3:D4:E5:F6".
                    Text(
                        "MAC  " + device.id.uppercase(Locale.ROOT).chunked(2).joinToString(":"),
                        color = Ie.cyan,
                        fontSize = 15.sp,
                    )
                    FocusedField("", { code = it }, "Paste the code (SL1-\u2026)", 160)
                }
            },
        )
    }

    if (confirm == "update") {
        // The update can vanish while the confirmation is pending, for example once it has been
        // installed.
        if (update == null) {
            // Nothing left to install: drop the confirmation.
            LaunchedEffect(Unit) { confirm = null }
        } else {
            // confirm is cleared before Updates.start, so the dialog closes as the job begins and
            // the card then shows its progress.
            UpdateConfirmOne(device, l, update,
                { confirm = null; Updates.start(id) },
                { confirm = null })
        }
    }

    if (confirm == "pair") {
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton({
                    confirm = null
                    // The result text of pairAgain becomes the notice once the call returns.
                    scope.launch { msg = DeviceHub.pairAgain(id) }
                }) { Text("Restart") }
            },
            dismissButton = { TextButton({ confirm = null }) { Text("Cancel") } },
            title = { Text("Pair again?") },
            text = {
                Text(
                    device.name + " restarts and leaves the Wi-Fi for up to 10 minutes, waiting to be added " +
                        "again. If nobody pairs it, it goes back to this Wi-Fi by itself.",
                    fontSize = 14.sp,
                )
            },
        )
    }

    // Factory reset and removing a device wipe things; both take a deliberate
    // second tap. One dialog serves both, told apart by what.
    confirm?.takeIf { it == "reset" || it == "remove" }?.let { what ->
        val sharedHome = Sharing.state.value.shared && device.share == null
        // Reset keeps the screen open and only posts a notice. Remove deletes the device from
        // HomeStore and then calls leave; the missing-device branch above would also call leave,
        // and gone keeps that to one onRemoved.
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    if (what == "reset") { DeviceHub.reset(id); msg = "${device.name} is resetting" }
                    else { HomeStore.removeDevice(id); leave() }
                }) {
                    Text(if (what == "reset") "Reset" else "Remove")
                }
            },
            dismissButton = { TextButton({ confirm = null }) { Text("Cancel") } },
            title = {
                Text(if (what == "reset") "Factory reset?"
                     else if (sharedHome) "Remove from this home?" else "Remove from this phone?")
            },
            text = {
                Column {
                    Text(
                        if (what == "reset")
                            "The device forgets its Wi-Fi, its name and its settings, " +
                                "and waits to be paired again. The licence stays."
                        else if (sharedHome)
                            "The device keeps working, but nobody in this home sees it any " +
                                "more until it is paired again."
                        else
                            "The device keeps working. This phone stops showing it until " +
                                "you pair it again.",
                        fontSize = 14.sp,
                    )
                }
            },
        )
    }
}

/** The RSSI in words: strong above -60, good above -72, weak above -82,
 *  very weak below; 0 means unknown. */
internal fun signalWords(rssi: Int): String = when {
    // 0 is read as no reading, so it is tested before the thresholds that would otherwise rank it
    // Strong.
    rssi == 0 -> "unknown"
    rssi > -60 -> "Strong ($rssi dBm)"
    rssi > -72 -> "Good ($rssi dBm)"
    // Each step is strictly greater than: -65 fails > -60 but passes > -72, giving "Good (-65
    // dBm)", while exactly -82 falls through to "Very weak (-82 dBm)".
    rssi > -82 -> "Weak ($rssi dBm)"
    else -> "Very weak ($rssi dBm)"
}

// The status header: picture, name, status, then the three meters.
@Composable
private fun DeviceHero(device: SavedDevice, l: Live, updateReady: Boolean) {
    GlassCard(Modifier.fillMaxWidth(), padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(112.dp, 74.dp).clip(RoundedCornerShape(16.dp))) {
                CardPicture(device, l, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(device.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                     style = Ie.title, color = Ie.text)
                Text("${device.model} · ${Kind.of(device.kind).label}",
                     maxLines = 1, style = Ie.small, color = Ie.dim)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Online gives the online colour. Checked but not online gives the offline
                    // colour. Not yet checked stays faint, so an unknown state never shows as
                    // offline.
                    val tint = when {
                        l.online -> Brand.online
                        l.checked -> Brand.offline
                        else -> Ie.faint
                    }
                    Box(Modifier.size(8.dp).drawBehind { drawCircle(tint) })
                    Spacer(Modifier.width(7.dp))
                    Text(l.word, style = Ie.small, color = tint)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            // The signal gauge: its arc is the RSSI on a -95..-50 dBm scale.
            val rssi = l.rssi?.takeIf { it != 0 }
            // Maps -95..-50 dBm onto 0..1: -95 gives 0, -72 gives 23/45 ≈ 0.51, -50 gives 1, and
            // anything outside is clamped. The cut-offs 0.78, 23/45 and 0.29 match the -60, -72
            // and -82 dBm steps of signalWords.
            val q = rssi?.let { ((it + 95) / 45f).coerceIn(0f, 1f) }
            // Worked case: -65 dBm gives 30/45 ≈ 0.67, which is above 23/45, so the meter reads
            // "Good" in the online colour, the same word signalWords gives. A null or 0 RSSI gives
            // q null, an empty arc, a dash and the faint colour.
            Meter(
                share = q ?: 0f,
                value = if (q == null) "—" else when {
                    q > 0.78f -> "Strong"; q > 23 / 45f -> "Good"; q > 0.29f -> "Weak"; else -> "Very weak"
                },
                label = "Wi-Fi",
                color = if (q == null) Ie.faint else if (q > 23 / 45f) Brand.online else Ie.amber,
                modifier = Modifier.weight(1f),
            )
            // The firmware meter is always full; it shows the live version, or the saved one when
            // the device has not reported.
            Meter(1f, l.fw ?: device.fw,
                if (updateReady) "Update ready" else "Firmware",
                if (updateReady) Ie.cyan else Ie.violet, Modifier.weight(1f))
            // An unlicensed unit still shows a 0.15 sliver of arc rather than an empty gauge.
            Meter(if (l.licensed) 1f else 0.15f,
                if (l.licensed) "Active" else "Needed", "Licence",
                if (l.licensed) Brand.online else Brand.offline, Modifier.weight(1f))
        }
    }
}

/**
 * Draws one gauge: a half circle whose filled share eases to the new value over 700 ms, with the
 * value and label beneath it.
 */
@Composable
private fun Meter(share: Float, value: String, label: String,
                  color: Color, modifier: Modifier) {
    // The arc eases to its reading.
    val f by animateFloatAsState(share, tween(700), label = "meter")
    val track = Ie.faint
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        Box(Modifier.size(64.dp, 40.dp).drawBehind {
            // A 180° arc (the gauge), faint track, tinted value, glowing head.
            val stroke = 4.dp.toPx()
            // The radius leaves a stroke width at each side so the round caps stay inside the box:
            // a 64 dp wide box with a 4 dp stroke gives r = 28 dp.
            val r = size.width / 2 - stroke
            // The circle's centre lands at size.height - stroke / 2, so the flat side of the half
            // circle sits on the box's lower edge.
            val topLeft = Offset(center.x - r, size.height - r - stroke / 2)
            val rect = Size(2 * r, 2 * r)
            // Compose measures angles clockwise from three o'clock, so starting at 180° and
            // sweeping 180° runs from the left end, over the top, to the right end.
            drawArc(track.copy(alpha = 0.25f), 180f, 180f, false,
                topLeft, rect, style = Stroke(stroke, cap = StrokeCap.Round))
            // At zero the value arc and the glow are skipped, leaving only the track.
            if (f > 0f) {
                drawArc(color, 180f, f * 180f, false, topLeft, rect,
                    style = Stroke(stroke, cap = StrokeCap.Round))
                // The head follows the arc's end: f = 0.5 gives 270°, where cos is 0 and sin is
                // -1, putting the head at the top centre of the arc.
                val a = Math.toRadians(f * 180.0 + 180.0)
                val head = Offset(center.x + cos(a).toFloat() * r,
                    topLeft.y + r + r * sin(a).toFloat())
                drawCircle(Brush.radialGradient(listOf(color.copy(alpha = .6f), Color.Transparent),
                    center = head, radius = 9.dp.toPx()), 9.dp.toPx(), head)
            }
        })
        Text(value, style = Ie.head.copy(fontSize = 13.sp), color = Ie.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(label, style = Ie.small.copy(fontSize = 11.sp), color = Ie.dim, maxLines = 1)
    }
}

// ── The cards of the settings page ──

/** The firmware card: what is available, the running job and its outcome. */
@Composable
private fun UpdateCard(device: SavedDevice, l: Live, update: FirmwareList.Release?, job: Updates.Job?,
                       confirm: String?, onConfirm: (String?) -> Unit) {
    // The item's action is reported as "update", which opens the UpdateConfirmOne dialog on the
    // page.
    UpdateItem(device, l, update, job, false) { onConfirm("update") }
}

/** The name and the Wi-Fi: signal, address and the firmware's network details. */
@Composable
private fun WifiCard(device: SavedDevice, renaming: Boolean, onRenaming: (Boolean) -> Unit) {
    // The card collects live status itself, with the same fallback to the saved host as the page.
    val l = DeviceHub.live.collectAsState().value[device.id] ?: Live(host = device.host)
    // show is handed to WifiToggle for the Wi-Fi row's click; the three detail rows appear only
    // while it is true.
    val show = remember { mutableStateOf(false) }
    InfoRow("Name", device.name, icon = Ico.edit, onClick = { onRenaming(true) })
    HorizontalDivider(color = Ie.line)
    InfoRow("Wi-Fi", signalWords(l.rssi ?: 0), icon = Ico.wifi, onClick = WifiToggle(show))
    if (show.value) {
        // The cloud takes precedence over Bluetooth; otherwise the live host, then the saved host,
        // then a dash is shown.
        InfoRow("Reached over", when {
            l.viaCloud -> "the cloud"
            l.viaBluetooth -> "Bluetooth"
            else -> l.host ?: device.host ?: "—"
        })
        InfoRow("Firmware", l.fw ?: device.fw)
        InfoRow("MAC", device.id.uppercase(Locale.ROOT).chunked(2).joinToString(":"))
    }
}

/** The licence: active, or needed with the way to enter a code. */
@Composable
private fun LicenceCard(device: SavedDevice, l: Live, update: FirmwareList.Release?, licensing: Boolean,
                        onLicensing: (Boolean) -> Unit) {
    InfoRow("Licence", if (l.licensed) "Active" else "Needed", icon = Ico.lock,
        valueColor = if (l.licensed) Brand.online else Brand.offline)
    // The button sets licensing on the page, which opens the licence dialog there.
    if (!l.licensed) {
        Text("This unit needs a licence code before it runs its lights.", color = Ie.dim, style = Ie.small)
        Spacer(Modifier.height(10.dp))
        PulseButton("Enter a licence code", onClick = { onLicensing(true) })
    }
}

/** Which displays show this device; put it on one, or take an access back. */
@Composable
private fun DisplaysCard(device: SavedDevice, l: Live, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val home by HomeStore.data.collectAsState()
    // Candidate displays are every device in the home that Displays.isDisplay accepts.
    val displays = home.devices.filter { Displays.isDisplay(it) }
    // A home without a display has nothing to show here.
    if (displays.isEmpty()) return
    IeCard {
        Text("Displays", color = Ie.text, style = Ie.head)
        val accesses = Displays.displayAccesses(device.id, l)
        if (accesses.isEmpty()) Text("Not on any display yet.", color = Ie.dim, style = Ie.small)
        accesses.forEach { a ->
            val holder = Displays.holderOf(a)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A holder that cannot be resolved is still listed, under a generic name, so its
                // access can be revoked.
                Text(holder?.first?.name ?: "An unknown display", color = Ie.text, style = Ie.text15,
                    modifier = Modifier.weight(1f))
                RevokeButton(busy, scope, holder, device, a, onMessage)
            }
        }
        // free holds the displays whose live shown list does not contain this device's id.
        val free = displays.filter { d -> Displays.shown(DeviceHub.liveOf(d.id)).none { it.id == device.id } }
        // A blocker text replaces the "Show on" rows entirely; only when blocker returns null is a
        // row offered for each free display.
        Displays.blocker(device, l)?.let { Text(it, color = Ie.faint, style = Ie.small) }
            ?: free.forEach { d ->
                InfoRow("Show on ${d.name}", icon = Ico.plus, onClick = {
                    busy.value = true
                    scope.launch {
                        // busy is set before the call and cleared after it; a null error means
                        // success and posts the added message.
                        val err = assignShown(d, Displays.Shown(device.id, "", device.name, device.model, device.kind, ""))
                        busy.value = false
                        onMessage(err ?: "Added. ${d.name} shows it in a few seconds.")
                    }
                })
            }
    }
}

/** The device's actions: its room, pairing mode and a restart. */
@Composable
private fun ColumnScope.ActionsCard(id: String, owner: Boolean, scope: CoroutineScope, onConfirm: (String?) -> Unit,
                        onMessage: (String) -> Unit) {
    // The card keeps its own confirm and msg states for its child content and forwards any value
    // through the effects below.
    val confirm = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    var rooms by remember { mutableStateOf(false) }
    // After forwarding, the effect resets the value to null, so the same request, such as "pair"
    // twice, changes the key and is sent again.
    LaunchedEffect(confirm.value) { confirm.value?.let { onConfirm(it); confirm.value = null } }
    LaunchedEffect(msg.value) { msg.value?.let { onMessage(it); msg.value = null } }
    val home by HomeStore.data.collectAsState()
    // The device's roomId is matched against the home's rooms; no device, no roomId or no match
    // all read "None".
    val room = home.rooms.firstOrNull { it.id == home.devices.firstOrNull { d -> d.id == id }?.roomId }
    InfoRow("Room", room?.name ?: "None", icon = Ico.home, onClick = { rooms = true })
    HorizontalDivider(color = Ie.line)
    DeviceSettingsColumnContent(owner, confirm, scope, id, msg)
    if (rooms) AlertDialog(
        onDismissRequest = { rooms = false },
        confirmButton = { TextButton({ rooms = false }) { Text("Close") } },
        title = { Text("Move to a room") },
        text = {
            Column {
                // Each row closes the dialog and calls the function MoveToRoomAction returns; its
                // outcome reaches the page through msg.
                home.rooms.forEach { r ->
                    InfoRow(r.name, if (r.id == room?.id) "Here" else null,
                        onClick = { rooms = false; MoveToRoomAction(id, r, msg)() })
                }
            }
        },
    )
}

/** Sharing this one device: share it with a code, see and stop its shares; or leave a share. */
@Composable
private fun ShareCard(device: SavedDevice, onGone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf<String?>(null) }
    // The share length defaults to 7 days; the chips below set it.
    val days = remember { mutableStateOf(7) }
    val sharing = remember { mutableStateOf(false) }
    val shares = remember { mutableStateOf<List<Sharing.Share>>(emptyList()) }
    IeCard {
        Text("Sharing", color = Ie.text, style = Ie.head)
        err.value?.let { Notice(it, bad = true) }
        // A device shared with this phone can only be left.
        if (device.share != null) {
            // A device shared with this phone offers only leaving it; the return below ends the
            // card there.
            Text("${device.name} is shared with you.", color = Ie.dim, style = Ie.small)
            Spacer(Modifier.height(10.dp))
            SoftButton("Leave this device", danger = true) { leaveSharedDevice(scope, device, onGone) }
            return@IeCard
        }
        // The share list reloads when the device changes and whenever a new code is made, since
        // code is part of the effect's key.
        LaunchedEffect(device.id, code.value) { shares.value = Sharing.sharesOf(device.id) }
        shares.value.forEach { sh ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A share not yet taken by anyone has an empty toName and is listed by its code.
                Text(sh.toName.ifEmpty { "Code ${sh.code}" }, color = Ie.text, style = Ie.text15,
                    modifier = Modifier.weight(1f))
                ShareDeviceStopButton(scope, sh, device, err, shares)
            }
        }
        code.value?.let { c ->
            Text("Share code", color = Ie.faint, style = Ie.small)
            Text(c, color = Ie.cyan, style = Ie.title)
            // The link is built from the code by Sharing.linkFor, with true as its second
            // argument.
            Text(Sharing.linkFor(c, true), color = Ie.dim, style = Ie.small)
        }
        // The first tap swaps this button for the length chips and the make-a-code button.
        if (!sharing.value) SoftButton("Share this device", onClick = DeviceShareStart(sharing))
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 0 stands for a share with no end; the others are day counts.
                listOf(1, 7, 30, 0).forEach { n ->
                    Chip(if (n == 0) "No end" else "$n days", days.value == n, SetShareDaysAction(n, days))
                }
            }
            Spacer(Modifier.height(10.dp))
            // The button stays disabled while busy is set, so a second tap cannot start another
            // share.
            PulseButton(if (busy.value) "Sharing…" else "Make a code", enabled = !busy.value,
                onClick = StartShareAction(scope, busy, err, code, days, device))
        }
    }
}
