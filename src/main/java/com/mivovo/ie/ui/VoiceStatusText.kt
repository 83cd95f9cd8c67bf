/*
 * Shows the caller's ready count over the device total; for example, 2 ready of 3 devices reads "2
 * / 3".
 */
package com.mivovo.ie.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivovo.ie.core.SavedDevice

@Composable
internal fun VoiceStatusText(ready: Int, devs: List<SavedDevice>) {
    Text("$ready / ${devs.size}", style = Ie.small, color = Ie.dim)
}
