package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.launch

/** Bottom sheet with quick controls for one saved device; shows nothing if the device is unknown. */
@Composable
fun QuickSheet(id: String, onDismiss: () -> Unit, onOpen: () -> Unit) {
    val data by HomeStore.data.collectAsState()
    val liveMap by DeviceHub.live.collectAsState()
    // If no saved device has this id, the sheet composes nothing, but the two collections above
    // keep it recomposing, so it appears once the device exists.
    val dev: SavedDevice = data.devices.firstOrNull { it.id == id } ?: return
    // Until the hub reports this id, a default Live built from the saved host is used.
    val live = liveMap[id] ?: Live(host = dev.host)

    val scope = rememberCoroutineScope()
    var err by remember { mutableStateOf<String?>(null) }
    // Each send runs in the sheet's scope, so pending commands are cancelled when the sheet
    // leaves; failures land in err and show as a banner.
    val send: (String, String) -> Unit = { k, v -> scope.launch { sendCommand(id, k, v) { err = it } } }
    // Restarts when id changes.
    LaunchedEffect(id) { DeviceHub.watch(id) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(dev.name, color = Ie.text, style = Ie.title)
            DeviceHero(dev, live, 190.dp, send)
            err?.let { Banner(it, Tone.Bad) }

            val level = live.caps.firstOrNull { it.key == "all" } as? Capability.Level
            // Offline wins over every control layout.
            if (!live.online) {
                Text("Not on the Wi-Fi right now. Check its power.", color = Ie.dim, style = Ie.text15)
            } else if (Kind.of(dev.kind) == Kind.DIMMER && level != null) {
                // Keyed on id so recompositions reuse one dimmer sender per device.
                AllLevelCard(level, send, remember(id) { dimmerSender(id) })
            } else {
                GenericPanel(live.caps.filterNot { it.key == "power" }, send)
            }
            SoftButton("Open ${dev.name}", icon = Ico.chev, onClick = onOpen)
        }
    }
}
