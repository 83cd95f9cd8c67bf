/*
 * Card body shown for a device shared with the user: a title, an explanation and an Add it button
 * that accepts the device by its id through Sharing.accept in the given coroutine scope, setting
 * busy while the call runs.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinScreenCardContent(
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dv: String,
    private val onDone: () -> Unit,
    private val err: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(text = "A device shared with you", color = Ie.text, style = Ie.title)
        Spacer(Modifier.height(4.dp))
        Text(text = "It appears on your Home screen. You can use it while you are on its Wi-Fi.", color = Ie.dim, style = Ie.text15)
        Spacer(Modifier.height(14.dp))
        // Busy is set before launching, so the button is disabled and relabelled at once and a
        // second tap cannot start a second accept.
        PulseButton(label = if (busy.value) "Adding\u2026" else "Add it", enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                Sharing.accept(dv, null)
                    .onSuccess { onDone() }
                    .onFailure { err.value = it.message ?: "Could not add this device" }
                // Reset after either outcome, so a failure leaves the button usable again.
                busy.value = false
            }
        })
    }
}
