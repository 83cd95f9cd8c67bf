/*
 * Shows the account's homes from Cloud.homes, marks the one whose id matches
 * Cloud.currentHomeId(), and lets the user switch to, create or delete a home through suspend
 * calls on Cloud launched in the composition's scope. Each Cloud call returns an error string or
 * null: null after a switch or create closes the sheet, and any other value appears as a banner.
 * One busy flag disables the actions and blocks dismissal while a call runs. Deleting takes two
 * steps: Delete stores a pending id, and a confirm row then calls Cloud.deleteOtherHome.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.HomeStore

import kotlinx.coroutines.launch

// Sheet listing the account's homes: tap one to open it, create a new one, or delete one you own.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeSwitcherSheet(onDismiss: () -> Unit) {
    val homes by Cloud.homes.collectAsState()
    val data by HomeStore.data.collectAsState()
    val active = Cloud.currentHomeId()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var naming by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // Id of the home waiting for delete confirmation; null hides the confirm row.
    var deleting by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list is reloaded once when the sheet opens, not on every
    // recomposition.
    LaunchedEffect(Unit) { Cloud.loadHomes() }

    // Dismissal is ignored while busy because the calls run in rememberCoroutineScope, which is
    // cancelled once this composable leaves composition.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Your homes", style = Ie.title, color = Ie.text)
            err?.let { Banner(it, Tone.Bad) }

            for ((i, h) in homes.withIndex()) {
                val here = h.id == active
                // An empty label falls back to HomeStore's name for the open home, or to a 1-based
                // position for others: the third entry becomes "Home 3".
                val label = h.label.ifEmpty { if (here) data.homeName else "Home ${i + 1}" }
                // Capitalises only the first character, so "member" becomes "Member"; an empty
                // role is replaced by "Member" when it is shown.
                val who = h.role.replaceFirstChar { it.uppercase() }
                // No click handler is passed for the open home or while busy.
                GlassCard(
                    Modifier.fillMaxWidth(),
                    onClick = if (!here && !busy) {
                        {
                            busy = true; err = null
                            scope.launch {
                                // busy is cleared before dismissing, so a failed switch leaves the
                                // sheet usable with the error shown.
                                err = Cloud.switchHome(h.id)
                                busy = false
                                if (err == null) onDismiss()
                            }
                        }
                    } else null,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(label, style = Ie.head, color = Ie.text)
                            Text(if (h.owner) "Yours" else who.ifEmpty { "Member" },
                                style = Ie.small, color = Ie.dim)
                        }
                        // The open home never gets a Delete button, so deletion only targets other
                        // owned homes.
                        if (here) Text("Open now", style = Ie.small, color = Ie.cyan)
                        else if (h.owner) PillButton("Delete", enabled = !busy) { deleting = h.id }
                    }
                }
            }
            if (busy) Text("Opening…", style = Ie.small, color = Ie.dim)

            if (!naming) {
                // At the limit the create button is replaced by an explanation.
                if (homes.size < Cloud.maxHomes)
                    PulseButton("New home", enabled = !busy, icon = Ico.plus) { naming = true }
                else Text("An account has at most ${Cloud.maxHomes} homes.",
                    style = Ie.small, color = Ie.dim)
            } else {
                OutlinedTextField(
                    name,
                    { name = it.take(40) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                PulseButton("Make it", enabled = !busy && name.isNotBlank(), icon = Ico.check) {
                    // Repeats the busy check so a second tap before recomposition cannot start
                    // another create.
                    if (busy) return@PulseButton
                    busy = true; err = null
                    scope.launch {
                        // On failure, naming and name stay as they are, so the user can retry.
                        err = Cloud.createHome(name)
                        busy = false
                        if (err == null) onDismiss()
                    }
                }
            }

            deleting?.let { id ->
                val which = homes.firstOrNull { it.id == id }?.label?.ifEmpty { "this home" } ?: "this home"
                Banner("Delete $which for good? Its devices, rooms, scenes and people go with it; its devices then need pairing again.", Tone.Bad)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Keep it") { deleting = null }
                    PillButton("Delete", enabled = !busy) {
                        if (busy) return@PillButton
                        busy = true
                        // The pending id is cleared whether or not the delete succeeded; the sheet
                        // stays open and err holds any failure.
                        scope.launch { err = Cloud.deleteOtherHome(id); deleting = null; busy = false }
                    }
                }
            }
            Text("Each home has its own devices, rooms, scenes and people. Automations, "
                    + "schedules, Alexa and Google go on working in every home, whichever is "
                    + "open here.",
                style = Ie.small, color = Ie.dim)
        }
    }
}
