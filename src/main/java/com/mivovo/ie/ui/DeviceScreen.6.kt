package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice

/** A channel of a device is named and driven from a bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChannelSheet(
    device: SavedDevice,
    level: Capability.Level,
    onDismiss: () -> Unit,
    send: (key: String, value: String) -> Unit,
) {
    // Opens fully, skipping the half-expanded stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on level.key so that opening the sheet for another channel resets the draft. The name
    // starts from the saved label, or empty if none is saved.
    var name by remember(level.key) { mutableStateOf(device.labels[level.key].orEmpty()) }
    // The local level starts from the channel's current value and is reset together with the name.
    var value by remember(level.key) { mutableIntStateOf(level.value) }

    // Dismissing by swipe or outside tap saves the typed name just as Done does, so an edit is
    // kept either way.
    ModalBottomSheet(
        onDismissRequest = { HomeStore.setLabel(device.id, level.key, name); onDismiss() },
        sheetState = state,
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(level.label, style = Ie.label, color = Ie.faint)
            Row(verticalAlignment = Alignment.Bottom) {
                Text("$value", style = Ie.number, color = Ie.text)
                Text(
                    "%",
                    style = Ie.title,
                    color = Ie.dim,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
                )
                Spacer(Modifier.weight(1f))
                // Only exactly 0 reads Off. Any positive level reads On.
                Text(
                    if (value == 0) "Off" else "On",
                    style = Ie.head,
                    color = if (value > 0) Ie.amberText else Ie.dim,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // The slider only changes the local value while it moves. The device gets one command
            // when onValueChangeFinished fires, e.g. key "ch1" at 40 sends ("/ch1", "40").
            IeSlider(
                value = value,
                onValueChange = { value = it },
                onValueChangeFinished = { send("/${level.key}", "$value") },
                showValue = true,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                textStyle = Ie.text15.copy(color = Ie.text),
                label = { Text("Name") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Ie.cyan,
                    unfocusedBorderColor = Ie.line,
                    cursorColor = Ie.cyan,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            PulseButton("Done", onClick = { HomeStore.setLabel(device.id, level.key, name); onDismiss() })
        }
    }
}
