/*
 * Draws one schedule rule as a row, with the rule's text in a weighted column and an on/off switch
 * beside it. A rule with a null ev shows its clock time and days. Any other rule shows
 * Schedule.sunText, and after the days it adds today's time when minuteOn can resolve it. The
 * switch is wired to ToggleRule, which copies the whole rules list and puts a copy of the rule
 * with the new on flag at the row's index. It then hands the new list, with the shared state, to
 * schedulesStore.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.Rule
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Schedule
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * rule should be the entry at rules[index], because toggling writes a copy of rule into that slot
 * and overwrites whatever was there.
 */
internal class RuleRowContent(
    private val rule: Rule,
    private val is24Hour: Boolean,
    private val live: Live,
    private val device: SavedDevice,
    private val place: MutableState<Pair<Double, Double>?>,
    private val rules: List<Rule>,
    private val index: Int,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val waiting: MutableState<List<Rule>?>,
    private val id: String,
    private val err: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // Fixed-time rules get a large number-styled time heading; otherwise the heading
                // is built from ev and off.
                if (rule.ev == null) {
                    Text(
                        text = Schedule.timeText(rule.minute, is24Hour),
                        color = if (rule.on) Ie.text else Ie.faint,
                        style = Ie.number.copy(fontSize = 30.sp),
                    )
                    Text(
                        text = Schedule.daysText(rule.days),
                        color = Ie.dim,
                        style = Ie.small,
                    )
                } else {
                    Text(
                        text = Schedule.sunText(rule.ev, rule.off),
                        color = if (rule.on) Ie.text else Ie.faint,
                        style = Ie.title,
                    )
                    // Today's resolved minute for a sun-based rule, if it can be computed
                    val today = Schedule.minuteOn(
                        rule,
                        LocalDate.now(Schedule.IST),
                        place.value,
                    )
                    // A null today gives an empty suffix, so only the days text shows.
                    Text(
                        text = Schedule.daysText(rule.days) + if (today != null) {
                            " · today ${Schedule.timeText(today, is24Hour)}"
                        } else {
                            ""
                        },
                        color = Ie.dim,
                        style = Ie.small,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // The action wording comes from the key and value, together with the live caps and
                // the device's labels.
                Text(
                    text = Schedule.describe(rule.key, rule.value, live.caps, device.labels),
                    color = if (rule.on) Ie.amberText else Ie.faint,
                    style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            // Each recomposition builds a fresh ToggleRule that holds this row's index and rule.
            Switch(
                checked = rule.on,
                onCheckedChange = ToggleRule(rules, index, rule, context, launcher, scope, place, waiting, id, err),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Ie.onAccent,
                    checkedTrackColor = Ie.cyan,
                ),
            )
        }
    }
}

/** Switches the rule at [i] on or off, then stores the updated rules. */
private class ToggleRule(
    private val rules: List<Rule>,
    private val i: Int,
    private val r: Rule,
    private val ctx: Context,
    private val ask: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val place: MutableState<Pair<Double, Double>?>,
    private val waiting: MutableState<List<Rule>?>,
    private val id: String,
    private val err: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Copying leaves the caller's list untouched; an index outside the list throws
        // IndexOutOfBoundsException here.
        val nn = rules.toMutableList()
        // Only on changes: turning off entry 1 of three rules yields a list whose entry 1 is r
        // with on = false.
        nn[i] = r.copy(on = on)
        schedulesStore(ctx, ask, scope, place, waiting, id, err, nn)
    }
}
