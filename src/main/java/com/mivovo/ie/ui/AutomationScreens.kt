/*
 * Shows the home's cloud automation rules as cards and opens a bottom-sheet editor to create or
 * change them. The section reads rules, voice, sharing and home data from their state flows, loads
 * the rules once, and keeps presence in step with each loaded list. Managers can toggle, edit,
 * delete and create rules; each change runs in a coroutine, and any error it reports lands in the
 * local err state shown in a banner. whenText and thenText turn a rule into the card's two lines
 * of text. The editor keeps its form in local state and builds a new Automation only when Save is
 * pressed.
 */
package com.mivovo.ie.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.AutoAct
import com.mivovo.ie.core.Automation
import com.mivovo.ie.core.Automations
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Presence
import com.mivovo.ie.core.Schedule
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Voice
import kotlinx.coroutines.launch

/**
 * Automations -- the when/then rules that run in the cloud, with every phone switched off.
 */

@Composable
fun AutomationsSection() {
    // Every flow is collected here, so the section recomposes whenever rules, voice status,
    // sharing rights or home data change.
    val automations by Automations.state.collectAsState()
    val voice by Voice.state.collectAsState()
    val sharing by Sharing.state.collectAsState()
    val home by HomeStore.data.collectAsState()
    val scope = rememberCoroutineScope()
    // Opening the sheet for an existing rule and for a new one are tracked apart, so that Delete
    // appears only while editing.
    var editing by remember { mutableStateOf<Automation?>(null) }
    var creating by remember { mutableStateOf(false) }
    val errS = remember { mutableStateOf<String?>(null) }; var err by errS
    val ctx = LocalContext.current
    // System clock format (12/24 h).
    val h24 = DateFormat.is24HourFormat(ctx)

    // Keyed on Unit, so the rules load once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Automations.load() }

    // Keep presence in step with the loaded rules.
    val loaded = automations.list
    // Runs again whenever a different list instance arrives, and skips the null that stands for
    // rules that have not loaded yet.
    LaunchedEffect(loaded) {
        if (loaded != null) Presence.sync(ctx, loaded)
    }

    SectionTitle("Automations")
    (err ?: automations.error)?.let { Banner(it, Tone.Bad) }
    // Waiting for voice.loaded keeps the warning from showing before the real voice state is
    // known.
    if (voice.loaded && !voice.on) {
        Banner(
            "Automations run in the ie cloud, with every phone switched off. They need Remote " +
            "& Voice on (Me tab).",
            icon = Ico.cloud,
        )
    }
    // A null list draws no cards, and only managers get a clickable card that opens the editor.
    loaded?.forEach { a ->
        GlassCard(
            Modifier.fillMaxWidth(),
            onClick = if (sharing.canManage) ({ editing = a }) else null,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    val whenTxt = whenText(a, h24)
                    // An unnamed rule takes the first part of its trigger text as its title. For
                    // example, "At 6:30 PM · Weekdays" gives the title "At 6:30 PM".
                    val title = a.name.ifEmpty { whenTxt.substringBefore(" · ") }
                    Text(
                        title,
                        color = if (a.on) Ie.text else Ie.faint,
                        style = Ie.head,
                    )
                    // Strips the title and its separator so the second line does not repeat it.
                    // "At 6:30 PM · Weekdays" leaves "Weekdays". A named rule whose text does not
                    // start with its name keeps the whole trigger text, and an empty remainder
                    // hides the line.
                    val subtitle = whenTxt.removePrefix(title).removePrefix(" · ")
                        .let { if (it.isEmpty()) null else it }
                    subtitle?.let { Text(it, color = Ie.dim, style = Ie.small) }
                    Text(
                        thenText(a),
                        color = if (a.on) Ie.amberText else Ie.faint,
                        style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                // Viewers without manage rights see the rule's state in its colours but get no
                // switch.
                if (sharing.canManage) {
                    // The toggle gets the current list, the rule and the current error, and
                    // reports any new error through the setter.
                    Switch(
                        checked = a.on,
                        onCheckedChange = { on ->
                            scope.launch { saveAutomation(loaded, a.copy(on = on), errS) }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Ie.onAccent,
                            checkedTrackColor = Ie.cyan,
                        ),
                    )
                }
            }
        }
    }
    if (loaded != null && loaded.isEmpty()) {
        Text(
            "\"When the dimmer switches on, switch the stairs off\" -- or a scene at a time of day.",
            color = Ie.dim, style = Ie.small,
        )
    }
    // The button appears only when rules have loaded and there are devices to use, and it greys
    // out once 50 rules exist.
    if (sharing.canManage && loaded != null && home.devices.isNotEmpty()) {
        PulseButton(
            "New automation",
            enabled = loaded.size < 50,
            icon = Ico.plus,
            onClick = { creating = true },
        )
    }

    // A local copy lets the null check below smart-cast the delegated editing value.
    val editAuto = editing
    if (creating || editAuto != null) {
        // Dismiss clears both flags. Save closes the sheet before its coroutine starts, and
        // onDelete is null for a new rule, which hides the delete button.
        AutomationSheet(
            automation = editAuto,
            onDismiss = { editing = null; creating = false },
            onDelete = editAuto?.let {
                { editing = null; scope.launch { deleteAutomation(loaded, it, errS) } }
            },
            onSave = { built ->
                editing = null; creating = false
                scope.launch { saveAutomation(loaded, built, errS) }
            },
        )
    }
}

/**
 * A null id is looked up as an empty id, and when no device comes back the text reads "a device".
 */
private fun devName(id: String?) = HomeStore.device(id ?: "")?.name ?: "a device"

/**
 * Builds the trigger phrase, then an optional time window, then optional days, joined by " · ".
 */
internal fun whenText(a: Automation, h24: Boolean): String {
    val what = when {
        // A home event wins over a device trigger, and a rule with neither is read as timed, with
        // a missing minute shown as minute 0.
        a.homeEvent != null ->
            // First person to the rule's own user, "someone" to anyone else.
            (if (a.homeUser == Cloud.signedInUid()) "When I "
             else "When someone ") +
                if (a.homeEvent == "arrive") "arrive home" else "leave home"
        a.trigDev != null ->
            "When ${devName(a.trigDev)} switches ${if (a.trigOn) "on" else "off"}"
        else -> "At ${Schedule.timeText(a.atMinute ?: 0, h24)}"
    }
    // A window shows only when both ends are set. From 1080 to 360 reads as the 6 PM to 6 AM night
    // window, which crosses midnight.
    val window = if (a.from == null || a.to == null) "" else
        " · only ${Schedule.timeText(a.from, h24)}-${Schedule.timeText(a.to, h24)}"
    // 127 sets all seven day bits, so an every-day rule adds no day text.
    val days = if (a.days == Schedule.EVERY_DAY) "" else " · ${Schedule.daysText(a.days)}"
    return what + window + days
}

/**
 * Action labels are joined with commas, and only the first character of the whole sentence is
 * uppercased.
 */
private fun thenText(a: Automation): String =
    a.then.joinToString(", ") { actLabel(it) }.replaceFirstChar { it.uppercase() }

// -- editor ----------------------------------------------------------------------------
// The trigger on top, the actions below.

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun AutomationSheet(
    automation: Automation?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (Automation) -> Unit,
) {
    // The form state below is remembered without keys, so it is seeded from the rule only when the
    // sheet enters composition; closing and reopening the sheet seeds it again.
    val home by HomeStore.data.collectAsState()
    val ctx = LocalContext.current
    val h24 = DateFormat.is24HourFormat(ctx)
    // The switches a rule can fire: the whole home except displays and guest-shared devices.
    val pickable = home.devices.filter {
        Kind.of(it.kind) != Kind.DISPLAY && it.share == null
    }
    // Mode 0 is a device trigger, 1 a time of day, 2 arriving and 3 leaving. A home event is
    // checked before atMinute, so it decides the mode when both are set.
    val modeS = remember { mutableIntStateOf(
        when {
            automation?.homeEvent == "arrive" -> 2
            automation?.homeEvent == "leave" -> 3
            automation?.atMinute != null -> 1
            else -> 0
        }
    ) }; var mode by modeS
    // Defaults to the first pickable device. With none, it stays null and Save stays disabled in
    // device mode.
    val trigDevS = remember { mutableStateOf(automation?.trigDev ?: pickable.firstOrNull()?.id) }; var trigDev by trigDevS
    val trigOnS = remember { mutableStateOf(automation?.trigOn ?: true) }; var trigOn by trigOnS
    // The default time is 18 * 60 + 30 = 1110 minutes, which is 6:30 PM.
    val atMinS = remember { mutableIntStateOf(automation?.atMinute ?: 18 * 60 + 30) }; var atMin by atMinS
    var picking by remember { mutableStateOf(false) }
    val daysS = remember { mutableIntStateOf(automation?.days ?: Schedule.EVERY_DAY) }; var days by daysS
    // A guard window: any time, at night or in the day.
    val windowS = remember { mutableIntStateOf(
        when {
            // Only the two exact preset pairs map to a chip. Any other from/to pair shows as "Any
            // time".
            automation?.from == 18 * 60 && automation?.to == 6 * 60 -> 1
            automation?.from == 6 * 60 && automation?.to == 18 * 60 -> 2
            else -> 0
        }
    ) }; var windowPick by windowS

    // then = list of chosen actions: deviceId -> "0"/"1", or sceneId.
    val then = remember {
        // Device actions are keyed by device id, so each device holds at most one value, "1" or
        // "0".
        mutableStateMapOf<String, String>().also { m ->
            automation?.then?.forEach { act -> act.deviceId?.let { m[it] = act.value } }
        }
    }
    // Used as a set of scene ids: a key is present only while its value is true.
    val thenScenes = remember {
        mutableStateMapOf<String, Boolean>().also { m ->
            automation?.then?.forEach { act -> act.sceneId?.let { m[it] = true } }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (automation == null) "New automation" else "Edit automation",
                color = Ie.text, style = Ie.title,
            )

            SectionTitle("When")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chip("A device switches", mode == 0, { mode = 0 })
                Chip("At a time", mode == 1, { mode = 1 })
                Chip("I arrive home", mode == 2, { mode = 2 })
                Chip("I leave home", mode == 3, { mode = 3 })
            }
            // Modes 2 and 3 are the presence triggers, and both get the Wi-Fi detection note.
            if (mode >= 2) {
                Text(
                    "Found by this phone reaching your home's Wi-Fi (no GPS): arriving shows " +
                        "in seconds, leaving within about half an hour.",
                    color = Ie.dim, style = Ie.small,
                )
            }
            if (mode == 0) {
                // The watched device and its direction live in the trigger, never the chosen
                // actions -- the form must match the rule it saves.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a device chip makes it the trigger device, and only one can be
                    // chosen at a time.
                    pickable.forEach { d ->
                        Chip(d.name, trigDev == d.id, { trigDev = d.id })
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Chip("switches on", trigOn, { trigOn = true })
                    Chip("switches off", !trigOn, { trigOn = false })
                }
                Text("Only", color = Ie.dim, style = Ie.small)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Chip("Any time", windowPick == 0, { windowPick = 0 })
                    Chip("At night (6 PM-6 AM)", windowPick == 1, { windowPick = 1 })
                    Chip("In the day (6 AM-6 PM)", windowPick == 2, { windowPick = 2 })
                }
            } else if (mode == 1) {
                // Tapping the time card sets picking, which opens the time dialog drawn below the
                // sheet.
                GlassCard(Modifier.fillMaxWidth(), padding = 16.dp, onClick = { picking = true }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Schedule.timeText(atMin, h24), color = Ie.text,
                            style = Ie.title, modifier = Modifier.weight(1f))
                        Text("change", color = Ie.cyan, style = Ie.small)
                    }
                }
            }
            // The day chips show in every mode, and their bits match whenText's 127 test.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chip("Every day", days == Schedule.EVERY_DAY, { days = Schedule.EVERY_DAY })
                // Weekdays set bits 1 to 5, and weekends set bits 0 and 6, the two ends of the
                // week mask.
                Chip("Weekdays", days == Schedule.WEEKDAYS, { days = Schedule.WEEKDAYS })
                Chip("Weekends", days == Schedule.WEEKEND, { days = Schedule.WEEKEND })
            }

            SectionTitle("Then")
            Text(
                "Tap a device for on, again for off, a third time to leave it out.",
                color = Ie.dim, style = Ie.small,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                pickable.forEach { d ->
                    if (mode == 0 && d.id == trigDev) return@forEach
                    val s = then[d.id]
                    val label = d.name + when (s) { "1" -> " · on"; "0" -> " · off"; else -> "" }
                    Chip(label, s != null, {
                        // Cycles absent → "1" (on) → "0" (off) → "-". The "-" marker is removed at
                        // once, so it never remains in the map.
                        then[d.id] = when (s) { "1" -> "0"; "0" -> "-"; else -> "1" }
                        if (then[d.id] == "-") then.remove(d.id)
                    })
                }
            }
            if (home.scenes.isNotEmpty()) {
                Text("or run a scene", color = Ie.dim, style = Ie.small)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    home.scenes.forEach { sc ->
                        Chip(sc.name, thenScenes[sc.id] == true, {
                            // Each tap adds or removes the scene id.
                            if (thenScenes[sc.id] == true) thenScenes.remove(sc.id)
                            else thenScenes[sc.id] = true
                        })
                    }
                }
            }

            // Device actions come first, then scene actions, each in its map's iteration order.
            val actions = then.entries.map { AutoAct(deviceId = it.key, value = it.value) } +
                thenScenes.keys.map { AutoAct(sceneId = it) }
            // Home presence can only be saved while signed in.
            val uid = Cloud.signedInUid()
            // A presence rule must record whose arrival or departure it watches, so it cannot be
            // saved without a signed-in uid.
            val savingSignedOut = mode >= 2 && uid == null
            // Save needs at least one action, a non-empty day mask, and a usable trigger; a time
            // trigger is always usable. On build, the trigger fields of modes not chosen are set
            // to null, and the id is kept so an edit replaces its rule.
            PulseButton(
                "Save",
                enabled = actions.isNotEmpty() && days != 0 &&
                    (mode == 1 || (mode == 0 && trigDev != null) || (mode >= 2 && !savingSignedOut)),
                icon = Ico.check,
                onClick = AutomationSheetSave(automation, actions, uid ?: "", onSave, h24, windowS, modeS, trigDevS, trigOnS, atMinS, daysS),
            )
            // Shown only when the caller passed onDelete, which happens only for an existing rule.
            onDelete?.let { SoftButton("Delete automation", Modifier, true, onClick = it) }
            Spacer(Modifier.height(4.dp))
        }
    }
    // A chosen time updates atMin and closes the dialog, while dismissing it leaves atMin
    // unchanged.
    if (picking) {
        TimeDialog(atMin, h24, { picking = false }) { atMin = it; picking = false }
    }
}
