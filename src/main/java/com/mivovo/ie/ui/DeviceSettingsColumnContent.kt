/*
 * Adds device setting rows: owners also get a pairing row that only asks for confirmation, while
 * Restart sends its command directly.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DeviceSettingsColumnContent(
    owner: Boolean,
    confirm: MutableState<String?>, scope: CoroutineScope,
    id: String, msg: MutableState<String?>
) {
    if (owner) {
        // Only sets confirm to "pair" here; nothing is sent from this row.
        InfoRow("Put in pairing mode", icon = Ico.bluetooth, onClick = {
            confirm.value = "pair"
        })
        HorizontalDivider(color = Ie.line)
    }
    InfoRow("Restart", icon = Ico.refresh, onClick = {
        scope.launch {
            val err = DeviceHub.send(id, "_restart", "")
            // Success leaves msg untouched; only a failure is shown.
            if (err != null) msg.value = err
        }
    })
}
