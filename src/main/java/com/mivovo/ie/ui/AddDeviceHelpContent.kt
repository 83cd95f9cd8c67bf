package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Help card contents: how each kind of device is put into pairing mode.
 */
internal val AddDeviceHelpContent: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .padding(horizontal = 8.dp),

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            HelpRow(Ico.stair, "Stair controller with buttons", "Hold PLUS for 5 seconds, or MINUS + OK for 3 (SLC-D24, SLC-P24)")
            HelpRow(Ico.dimmer, "Has an OK button", "Hold OK for 5 seconds (DMC-24)")
            HelpRow(Ico.knob, "Knob display", "On the knob: Settings > Pair with a phone (KDC-1)")
            HelpRow(Ico.power, "No buttons", "Switch its power off and on 3 times (SLC-A24, RLC-24; works on every model)")
            HelpRow(Ico.plus, "Brand-new device", "Already waiting to be paired: no code for 10 minutes after switching on")
            HelpRow(Ico.qr, "Asks for a code?", "Its 10 minutes are over: scan the QR on its sticker, or switch it off and on again")
        },
    )
}
