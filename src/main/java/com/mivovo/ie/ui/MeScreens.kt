/*
 * Builds the Me tab and the Rooms screen in Compose, plus a developer card shown only in debug
 * builds and two helpers that open web pages. Each screen collects shared flows from HomeStore,
 * DeviceHub, Updates, Voice and Sharing, so a change there recomposes it. Counts are worked out
 * again on every recomposition rather than stored. Dialogs are driven by remembered state that a
 * tap sets and the dialog's own buttons clear. In Rooms, one state picks the room to add or
 * rename, and a second holds the id of a room waiting for delete confirmation.
 */
package com.mivovo.ie.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.mivovo.ie.BuildConfig
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Limits
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Updates
import com.mivovo.ie.core.Voice
import kotlinx.coroutines.launch

// "1 device", "2 devices".
fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

/**
 * A one-field dialog that hands the edited text to onDone; it keeps no state beyond the open
 * dialog, so the caller decides when to hide it.
 */
@Composable
fun TextDialog(title: String, initial: String, confirm: String, onDone: (String) -> Unit, onCancel: () -> Unit) {
    // Holds the text as typed. The field only reports changes, so if the user taps confirm without
    // typing, onDone receives initial unchanged. The state is not keyed, so a new initial passed
    // while the dialog stays open is ignored.
    val v = remember { mutableStateOf(initial) }
    AlertDialog(onDismissRequest = onCancel, title = { Text(title, style = Ie.title) },
        text = { FocusedField(initial, { v.value = it }) },
        confirmButton = { TextButton(onClick = { onDone(v.value) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        containerColor = Ie.cardHi)
}

/**
 * The address used by openHelp.
 */
private const val HELP_URL = "https://shop.example/app/help/"
/**
 * The address used by openSite.
 */
private const val SITE_URL = "https://store.example/"

/** Opens the help pages; a failure to start a viewer leaves the tap doing nothing. */
fun openHelp(ctx: Context) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL))) }
}

/** Opens the shop's site, like [openHelp]. */
fun openSite(ctx: Context) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL))) }
}

/** The home's name on the Me tab, with what it holds; the card around it opens the rename. */
@Composable
private fun homeHeader(home: HomeStore.Data) {
    Text(home.homeName, color = Ie.text, style = Ie.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // The counts come from the lists' sizes, so two rooms and one device read "2 rooms · 1 device
    // · tap to rename".
    Text("${plural(home.rooms.size, "room")} · ${plural(home.devices.size, "device")} · tap to rename", color = Ie.dim, style = Ie.small)
}

/** The Devices card on the Me tab: every device, and the firmware updates. */
@Composable
private fun devicesSummary(online: Int, onDevices: () -> Unit, ready: Int, updating: Int, onUpdates: () -> Unit, home: HomeStore.Data) {
    // Online is worked out by the caller; with three devices and one online this reads "3 devices
    // · 1 online".
    InfoRow("All devices", "${plural(home.devices.size, "device")} · $online online", icon = Ico.devices, onClick = onDevices)
    HorizontalDivider(color = Ie.line)
    // A running update outranks a ready one: 1 updating and 3 ready shows "1 updating". The row
    // turns cyan while either count is above zero.
    InfoRow("Firmware updates",
        when { updating > 0 -> "$updating updating"; ready > 0 -> "$ready ready"; else -> "up to date" },
        if (updating > 0 || ready > 0) Ie.cyan else Ie.dim, icon = Ico.update, onClick = onUpdates)
}

// ----- The Me tab: a hub for Devices, Home & rooms, and Sharing, plus account ----
@Composable
fun MeScreen(onRooms: () -> Unit, onDevices: () -> Unit, onUpdates: () -> Unit, onAccount: () -> Unit, onMembers: () -> Unit, onJoin: () -> Unit, onVoice: () -> Unit = {}) {
    // Kept as State objects rather than delegated values, so they are read inside
    // MeScreenColumnContent and not here.
    val voiceState = Voice.state.collectAsState()
    val shareState = Sharing.state.collectAsState()
    val home by HomeStore.data.collectAsState()
    val live by DeviceHub.live.collectAsState()
    val jobs by Updates.jobs.collectAsState()
    // Read so the screen recomposes when the update catalog changes.
    Updates.catalog.collectAsState().value
    // A device with no live entry, or one whose online flag is not true, counts as offline.
    val online = home.devices.count { live[it.id]?.online == true }
    // Without a live entry the firmware passed is null, and the device counts as ready only if
    // Updates.available still returns something for it.
    val ready = home.devices.count { d -> Updates.available(d, live[d.id]?.fw) != null }
    // This counts every busy job in the map, not only those for devices in this home.
    val updating = jobs.values.count { it.busy }
    val ctx = LocalContext.current
    // Opens a link in whatever app handles it.
    fun open(url: String) = ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    // Set by tapping the home card. The rename dialog is drawn after Page, so it sits over the
    // whole screen.
    val renaming = remember { mutableStateOf(false) }

    Page("Me", null) {
        GlassCard(Modifier.fillMaxWidth().enter(0), onClick = { renaming.value = true }) { homeHeader(home) }

        // The account card and the devices card pass the same index to enter.
        AccountCard(Modifier.enter(1), onAccount)

        // Devices and updates.
        GlassCard(Modifier.fillMaxWidth().enter(1), padding = 8.dp) {
            devicesSummary(online, onDevices, ready, updating, onUpdates, home)
        }
        // Rooms, voice and sharing.
        GlassCard(Modifier.fillMaxWidth().enter(2), padding = 8.dp) {
            MeScreenColumnContent(onRooms, onVoice, onMembers, onJoin, voiceState, shareState, ctx)
        }

        Box(Modifier.enter(3)) {
            Banner("On your home Wi-Fi ie talks to your devices directly. Away from home it works over the internet, and near a device with no Wi-Fi, over Bluetooth.", icon = Ico.wifi)
        }
        // Release builds never compose the developer tools.
        if (BuildConfig.DEBUG) DeveloperCard()

        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.lock, null, Modifier.size(14.dp), Ie.faint); Spacer(Modifier.width(6.dp))
            Text("ie by Acme Devices · version 0.18.6", color = Ie.faint, style = Ie.small)
        }
        Spacer(Modifier.height(80.dp))
    }
    // Saving writes the name to HomeStore and closes the dialog; cancelling or dismissing closes
    // it without changes.
    if (renaming.value) TextDialog("Home name", home.homeName, "Save",
        onDone = { n -> HomeStore.setHomeName(n); renaming.value = false }, onCancel = { renaming.value = false })
}

// -------------------------------------------------------- Rooms
@Composable
fun RoomsScreen(onBack: () -> Unit) {
    // The State object itself goes to RoomsColumnContent, while home is the delegated value used
    // by this function's own dialogs.
    val homeState = HomeStore.data.collectAsState()
    val home by homeState
    val edit = remember { mutableStateOf<String?>(null) }  // null none, "" a new room, id rename one
    // The id of the room waiting for delete confirmation; null means no confirmation dialog.
    val deleting = remember { mutableStateOf<String?>(null) }
    Page("Home and rooms", onBack) {
        GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) { RoomsColumnContent(homeState, edit) }

        // A non-null result is a reason a room can't be added, shown in place of the Add button.
        val roomBlock = Limits.newRoom(home)
        if (roomBlock != null) Notice(roomBlock) else PulseButton("Add room", icon = Ico.plus, onClick = AddRoomClick(edit))
        Text("Tap a room to rename or delete it. Devices in a deleted room stay in your home. Up to 20 rooms, 50 devices in each.", color = Ie.dim, style = Ie.small)
    }
    edit.value?.let { id ->
        val room = home.rooms.firstOrNull { it.id == id }
        // When no room matches the id, the add dialog is shown; a match opens the rename dialog
        // for that room.
        if (room == null) {
            // Adding a room.
            TextDialog("New room", "", "Add", onDone = { n -> HomeStore.addRoom(n); edit.value = null }, onCancel = { edit.value = null })
        } else {
            // Renaming one, with a delete option.
            val v = remember(id) { mutableStateOf(room.name) }
            // Delete sits in the dismiss slot, so it is shown next to Save.
            AlertDialog(onDismissRequest = { edit.value = null }, title = { Text("Rename room", style = Ie.title) },
                text = { FocusedField(room.name, { v.value = it }) },
                confirmButton = { TextButton(onClick = RenameRoomClick(id, v, edit)) { Text("Save") } },
                dismissButton = { TextButton(onClick = DeleteRoomClick(id, edit, deleting)) { Text("Delete", color = Ie.red) } },
                containerColor = Ie.cardHi)
        }
    }
    // Dismissing by tapping outside and the Cancel button run the same action, so both leave the
    // room in place.
    deleting.value?.let { id ->
        AlertDialog(onDismissRequest = RoomDeleteCancelAction(deleting), title = { Text("Delete room?", style = Ie.title) },
            text = { Text("Its devices move to no room. This can't be undone.", color = Ie.dim) },
            confirmButton = { TextButton(onClick = DeleteRoomAction(id, deleting)) { Text("Delete", color = Ie.red) } },
            dismissButton = { TextButton(onClick = RoomDeleteCancelAction(deleting)) { Text("Cancel") } },
            containerColor = Ie.cardHi)
    }
}

// Developer tools: the Mac simulator for testing, and a Block Store self-test.
@Composable
private fun DeveloperCard() {
    // Tied to this card's composition; both add actions and the self-test launch their work in it.
    val scope = rememberCoroutineScope()
    // The starting text of the host field, which DeveloperHostInput receives along with the state.
    val host = remember { mutableStateOf("10.0.2.2:8081") }
    val msg = remember { mutableStateOf<String?>(null) }
    SectionTitle("Developer")
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Add the Mac simulator", color = Ie.text, style = Ie.head)
        Text("Run tools/ie1_sim.py on the Mac first. From a phone, use the Mac's Wi-Fi address.", color = Ie.dim, style = Ie.small)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = host.value, onValueChange = DeveloperHostInput(host), modifier = Modifier.fillMaxWidth(),
            textStyle = Ie.text15.copy(color = Ie.text), label = { Text("Host:port") }, singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(cursorColor = Ie.cyan, focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line))
        Spacer(Modifier.height(10.dp))
        // The action runs in this scope, which belongs to the composition, so leaving the screen
        // cancels any add or self-test still running.
        SoftButton("Add simulator", icon = Ico.plus, onClick = DeveloperAddAction(scope, host, msg))
        // Shows the last message written by the add action, if there is one.
        msg.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Ie.dim, style = Ie.small) }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        // Remembered inside the card's content, so it is separate from the add card's message.
        val selfTestMsg = remember { mutableStateOf<String?>(null) }
        Text("Block Store", color = Ie.text, style = Ie.head)
        Text("Reads back the copy that survives an uninstall and decrypts it, without changing anything.", color = Ie.dim, style = Ie.small)
        Spacer(Modifier.height(10.dp))
        SoftButton("Self-test", icon = Ico.cloud, onClick = DeveloperSelfTestAction(scope, selfTestMsg))
        selfTestMsg.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Ie.dim, style = Ie.small) }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        val fanUnitMsg = remember { mutableStateOf<String?>(null) }
        Text("Add a fan-unit slave device", color = Ie.text, style = Ie.head)
        Spacer(Modifier.height(10.dp))
        SoftButton("Add fan-unit", icon = Ico.plus,
            onClick = DeveloperAddAction(scope, remember { mutableStateOf("10.0.2.2:8081") }, fanUnitMsg))
        fanUnitMsg.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Ie.dim, style = Ie.small) }
    }
}
