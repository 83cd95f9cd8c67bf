package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

@Composable
private fun StairControl(
    device: SavedDevice, live: Live, send: (String, String) -> Unit, onSchedules: () -> Unit,
) {
    // Standby only when "sb" is exactly 1; it disables Up and Down below.
    val standby = live.num("sb") == 1

    if (standby) {
        Banner("Standby: the stairs stay dark and ignore the sensors. " +
            "Switch them on with the round button above.", Tone.Warm, Ico.power)
    }

    // Walk buttons: trigger the top or bottom sensor, or switch everything off.
    Row(
        Modifier.fillMaxWidth().enter(1),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tinted only while the controller reports the top sensor as 1; the click lambda is
        // rebuilt only when send changes.
        WalkButton(Ico.arrowUp, "Up", "Top sensor",
            colours = StairColours.top to Color(0xFF7FDBFF), enabled = !standby,
            modifier = Modifier.weight(1f),
            tint = StairColours.top.takeIf { live.num("top") == 1 },
            onClick = remember(send) { { send("up", "") } })
        // Stop stays enabled in standby, unlike Up and Down, so the stairs can always be switched
        // off.
        WalkButton(Ico.stop, "Stop", "All dark",
            colours = Ie.red to Color(0xFFFF9A5C), enabled = true,
            modifier = Modifier.weight(1f),
            onClick = remember(send) { { send("stop", "") } })
        WalkButton(Ico.arrowDown, "Down", "Bottom sensor",
            colours = StairColours.bot to Color(0xFFB39BFF), enabled = !standby,
            modifier = Modifier.weight(1f),
            tint = StairColours.bot.takeIf { live.num("bot") == 1 },
            onClick = remember(send) { { send("down", "") } })
    }

    ManualCard(device, live, send)

    SensorsCard(live)

    Row(
        Modifier.fillMaxWidth().enter(3),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile shows the state read back from live, not a local flag, and sends "1" or "0" on
        // toggle.
        ToggleTile(Ico.moon, "Night only", live.num("no") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("no", if (on) "1" else "0") } })
        ToggleTile(Ico.scenes, "Effect show", live.num("pty") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("pty", if (on) "1" else "0") } })
        ToggleTile(Ico.hand, "Greeting", live.num("ge") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("ge", if (on) "1" else "0") } })
    }
    // "Night only" is on but the controller has no day/night state yet.
    if (live.num("no") == 1 && live.num("day", -1) == -1) {
        Text("Night only needs the internet once, for the time and the " +
            "controller's place; until then the sensors work all day.",
            color = Ie.faint, style = Ie.small)
    }

    // While dragging, each value goes through DeviceHub.sendLive; only the value at release goes
    // through send. The slider shows 100 until the controller reports "br", and never goes below
    // 5.
    TuneCard("Brightness", Ico.dimmer,
        value = live.num("br", 100), range = 5..100,
        format = { "$it%" }, haptic = true,
        onChange = { DeviceHub.sendLive(device.id, "br", it.toString()) },
        onChangeFinished = remember(send) { { it -> send("br", it.toString()) } })

    EffectCard(device, live, send)

    SectionTitle("Last 60 seconds")
    TraceCard(live)

    SectionTitle("Right now")
    NowTiles(live)

    ScheduleCard(device, live, onSchedules)

}
