package com.mivovo.ie.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live

private fun startCalibration(send: (String, String) -> Unit) {
    send(Cmd.calNew, "1")
}

/**
 * Unlike Save, which sends only cal=0, Cancel sends 2 before 0 and then also clears calibrating.
 * Keep this order.
 */
private fun cancelCalibration(send: (String, String) -> Unit) {
    send("cal", "2")
    send("cal", "0")
    send(Cmd.calibrating, "0")
}

private fun markStep(send: (String, String) -> Unit) {
    send("cal", "1")
}

private fun saveCalibration(send: (String, String) -> Unit) {
    send("cal", "0")
}

@Composable
fun CalibrationCard(live: Live, send: (String, String) -> Unit) {
    // The mode comes from the live value, not from a button press. The layout switches only once
    // live reports cal as 1.
    val on = live.num("cal") == 1
    SectionTitle("Step calibration")
    // animateContentSize smooths the height change when one button row is swapped for two.
    GlassCard(modifier = Modifier.fillMaxWidth().animateContentSize()) {
        Row(verticalAlignment = Alignment.Top) {
            IconBubble(Ico.ruler, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                text = when {
                    // cs counts finished steps, so the shown step is one ahead. With cs=2 the text
                    // reads "Step 3".
                    on -> "Step ${live.num("cs") + 1}: ${live.num("cl")} LEDs marked, ${live.num("cs")} steps done. Move the marker to this step's top edge, Mark, repeat, then Save."
                    // This branch is reached only when not calibrating, so stp is the saved
                    // table's step count.
                    live.num("stp") > 0 -> "${live.num("stp")} steps saved. Start to do it again; Recover brings back the last table."
                    else -> "Every step can have its own length. Start, move the marker to a step's top edge, Mark, repeat, Save."
                },
                color = Ie.dim,
                style = Ie.small,
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(14.dp))
        // Start and Recover are offered only outside calibration.
        if (!on) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton("Start", modifier = Modifier.weight(1f), icon = Ico.ruler, onClick = { startCalibration(send) })
                SoftButton("Recover last", modifier = Modifier.weight(1f), icon = Ico.refresh, onClick = { recoverLastCalibration(send) })
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                HoldButton("−5", Modifier.weight(1f)) { stepDownFive(send) }
                HoldButton("−1", Modifier.weight(1f)) { stepDownOne(send) }
                HoldButton("+1", Modifier.weight(1f)) { stepUpOne(send) }
                HoldButton("+5", Modifier.weight(1f)) { stepUpFive(send) }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PulseButton("Mark step", modifier = Modifier.weight(1.3f), onClick = { markStep(send) })
                SoftButton("Save", modifier = Modifier.weight(1f), onClick = { saveCalibration(send) })
                SoftButton("Cancel", modifier = Modifier.weight(1f), danger = true, onClick = { cancelCalibration(send) })
            }
        }
    }
}
