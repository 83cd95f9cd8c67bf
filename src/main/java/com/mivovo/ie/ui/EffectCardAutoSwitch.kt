/*
 * Composable toggle that shows the auto flag as a Material 3 Switch and reports each user flip to
 * send under key "pa".
 */
package com.mivovo.ie.ui

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable

internal class EffectCardAutoSwitch(
    private val auto: Boolean,
    private val send: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Switch(
            checked = auto,
            onCheckedChange = { send("pa", if (it) "1" else "0") },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Ie.onAccent,
                checkedTrackColor = Ie.cyan,
            ),
        )
    }
}
