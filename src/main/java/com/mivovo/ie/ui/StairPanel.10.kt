package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

@Composable
private fun StairLights(d: SavedDevice, st: Live, send: Cmd) {
    val ledType = st.num("it", 3)
    val mode = st.num("mode", 11)
    // This set of keys for the current mode decides which colour and tuning controls appear below.
    val visible = SK.visible(mode)

    SectionTitle("Mode")
    GlassCard(Modifier.fillMaxWidth().enter(1), pad = 8.dp) {
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
        ) {
            val modes = SK.modesFor(ledType)
            for ((i, value) in modes.withIndex()) {
                val selected = value == mode
                if (i > 0) HorizontalDivider(color = Ie.line)
                // The command sends the row's position in modesFor(ledType) as text, while the
                // selection check compares the mode value itself. Tapping the row that is already
                // selected sends nothing.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable(click = remember(selected, send, i) {
                            { if (!selected) send("mode", i.toString()) }
                        })
                        .padding(horizontal = 0.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .border(2.dp, if (selected) Ie.cyan else Ie.line, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected)
                            Box(
                                Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(Ie.pulse))
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            SK.modeName(value, ledType),
                            color = if (selected) Ie.text else Ie.dim,
                            style = Ie.head
                        )
                        Text(SK.modeHint(value), color = Ie.faint, style = Ie.small)
                    }
                }
            }
        }
    }

    if ("col" in visible) {
        SectionTitle(
            "Colour",
            right = {
                val colorMax = SK.COLOR_NAMES
                val idx = st.num("col", 3) - 1
                Text(
                    if (idx in colorMax.indices) colorMax[idx] else
                        "", color = Ie.faint, style = Ie.small
                )
            },
        )
        GlassCard(Modifier.fillMaxWidth().enter(2)) {
            // The grid gets the raw colour number, not the 0-based index used for the label.
            ColourGrid(st.num("col", 3), remember(send) { { colour: Int -> send("col", colour.toString()) } })
        }
    }

    SectionTitle("Tuning")
    GlassCard(Modifier.fillMaxWidth().enter(3), pad = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 0.dp)) {
            // Rows are collected first so dividers can be drawn only between the rows this mode
            // shows. The stairRowAlways entry means the list is never empty, even when no optional
            // key is visible.
            val rows = buildList {
                if ("sp" in visible) add<@Composable () -> Unit>({
                    stairRowSp(
                        st,
                        send,
                        d
                    )
                })
                add<@Composable () -> Unit>({ stairRowAlways(st, send) })
                if ("fd" in visible) add<@Composable () -> Unit>({
                    stairRowFd(
                        st,
                        send,
                        d
                    )
                })
                if ("gp" in visible) add<@Composable () -> Unit>({ stairRowGp(st, send) })
                if ("pl" in visible) add<@Composable () -> Unit>({
                    stairRowPl(
                        st,
                        send,
                        d
                    )
                })
                if ("sc" in visible) add<@Composable () -> Unit>({ stairRowSc(st, send) })
                if ("sf" in visible) add<@Composable () -> Unit>({
                    stairRowSf(
                        st,
                        send,
                        d
                    )
                })
            }
            for ((i, row) in rows.withIndex()) {
                if (i > 0) HorizontalDivider(color = Ie.line)
                row()
            }
        }
    }
    Text(
        "Auto learns from real walks: how fast people climb and come down, and how long they stay.",
        color = Ie.faint,
        style = Ie.small,
    )
}
