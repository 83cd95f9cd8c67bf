package com.mivovo.ie.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One strip: on/off, brightness, the full effect library, and that effect's own colours and speed. */
@Composable
private fun StripCard(
    index: Int,
    state: StripState,
    title: String,
    sub: String,
    master: Boolean,
    send: (topic: String, payload: String) -> Unit,
    live: (String, String) -> Unit,
    clock: State<Long>,
    modifier: Modifier
) {
    // Topics are 1-based: index 0 gives the prefix "s1", so its brightness goes to "s1/bri/cmd".
    val k = "s${index + 1}"

    var picking by remember { mutableStateOf<String?>(null) }
    // Sliders keep their own copy so a drag isn't reset between reports; each copy is overwritten
    // whenever the strip reports a new value.
    val bri = remember { mutableIntStateOf(state.bri) }
    LaunchedEffect(state.bri) { bri.intValue = state.bri }
    val spd = remember { mutableIntStateOf(state.speed) }
    LaunchedEffect(state.speed) { spd.intValue = state.speed }
    // The card glows only when both this strip and the master switch are on.
    val lit = state.on && master

    GlassCard(modifier.fillMaxWidth().animateContentSize(), glow = if (lit) 0.6f else 0f) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When lit, the accent is the strip's own colour.
            val accent = if (lit) composeColour(state.a) else Ie.dim
            IconBubble(Ico.strip, accent, accent.copy(alpha = 0.14f), size = 38.dp, iconSize = 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Title and state each stay on one line.
                Text(title, color = Ie.text, style = Ie.head, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This line shows the reported brightness, not the slider's; an effect index
                // outside NAMES shows an empty name.
                Text(
                    if (state.on) "${StripFx.NAMES.getOrElse(state.fx) { "" }} · ${state.bri}%" else "Off · $sub",
                    color = Ie.dim, style = Ie.small, maxLines = 1
                )
            }
            // The switch only sends a command; its position changes once the strip reports the new
            // state.
            Switch(
                checked = state.on, onCheckedChange = { send("$k/cmd", if (it) "on" else "off") },
                colors = SwitchDefaults.colors(checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan)
            )
        }

        Spacer(Modifier.height(14.dp))
        // The preview follows the brightness and speed sliders as they move.
        StripPreview(
            state.copy(bri = bri.intValue, speed = spd.intValue),
            lit, clock, Modifier.fillMaxWidth().height(30.dp)
        )

        // Brightness and speed are sent live while dragging and once more on release.
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.dimmer, null, Modifier.size(18.dp), tint = Ie.amber)
            Spacer(Modifier.width(8.dp))
            Text("Brightness", color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
            Text("${bri.intValue}%", color = Ie.amberText, style = Ie.head.copy(fontSize = 15.sp))
        }
        Spacer(Modifier.height(8.dp))
        IeSlider(
            value = bri.intValue, min = 1, max = 100, glow = true,
            onValueChange = { bri.intValue = it; live("$k/bri", "$it") },
            onValueFinished = { send("$k/bri/cmd", "${bri.intValue}") }
        )

        Spacer(Modifier.height(16.dp))
        Text("Effect", color = Ie.text, style = Ie.text15)
        Text(StripFx.HINTS.getOrElse(state.fx) { "" }, color = Ie.faint, style = Ie.small)
        Spacer(Modifier.height(10.dp))
        // Keyed on k, so choosing another effect doesn't change the open category; an unknown
        // effect opens category 0.
        val cat = remember(k) { mutableIntStateOf(StripFx.CAT.getOrElse(state.fx) { 0 }) }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            StripFx.CATS.forEachIndexed { i, name ->
                Chip(name, i == cat.intValue) { cat.intValue = i }
            }
        }
        Spacer(Modifier.height(10.dp))

        // The effects of the chosen category, scrolled so the current one is in view.
        val items = remember(cat.intValue) {
            StripFx.NAMES.indices.filter { StripFx.CAT[it] == cat.intValue }
        }
        // One tile before the current effect stays visible to its left. An effect missing from
        // this category gives -2, which is coerced to 0. The list state reads this only when it is
        // first created.
        val strip = rememberLazyListState(
            initialFirstVisibleItemIndex = (items.indexOf(state.fx) - 1).coerceAtLeast(0)
        )
        LazyRow(
            state = strip,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(items) { i ->
                FxTile(fx = i, on = state.fx == i, clock = clock) { send("$k/mode/cmd", i.toString()) }
            }
        }
        when {
            // The row appears if either colour applies; with weight, a lone chip takes the whole
            // width.
            StripFx.uses(state.fx, 1) || StripFx.uses(state.fx, 2) -> {
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (StripFx.uses(state.fx, 1))
                        ColourChip("Colour", state.a, Modifier.weight(1f)) { picking = "c" }
                    if (StripFx.uses(state.fx, 2))
                        ColourChip("Second colour", state.b, Modifier.weight(1f)) { picking = "d" }
                }
                // Solid also offers the whites and the first six colours as swatches.
                if (state.fx == 0) {
                    Spacer(Modifier.height(10.dp))
                    SwatchRow(STRIP_WHITES.map { it.first } + STRIP_COLOURS.take(6).map { it.first }, state.a) {
                        send("$k/col/cmd", hex6(it))
                    }
                }
            }
        }
        // Speed and ramp length share the spd topic, and speed wins if an effect uses both.
        if (StripFx.uses(state.fx, 4)) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.speed, null, Modifier.size(18.dp), tint = Ie.cyan)
                Spacer(Modifier.width(8.dp))
                Text("Speed", color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
                Text(StripFx.speedWord(spd.intValue), color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(8.dp))
            IeSlider(
                value = spd.intValue, min = 1, max = 100,
                onValueChange = { spd.intValue = it; live("$k/spd", "$it") },
                onValueFinished = { send("$k/spd/cmd", "${spd.intValue}") }
            )
        } else if (StripFx.uses(state.fx, 8)) {
            // The ramp length is set on a slider that runs inverted against the strip's speed.
            Spacer(Modifier.height(16.dp))
            // The slider runs inverted: speed 30 sets it to 71, and release sends 101 - 71 = 30
            // back. It resets whenever the strip reports a new speed.
            val dur = remember(state.speed) { mutableIntStateOf(101 - state.speed) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.timer, null, Modifier.size(18.dp), tint = Ie.cyan)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (state.fx == 16) "Wakes over" else "Fades over",
                    color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f)
                )
                // durationMin takes the speed value, not the slider position.
                Text(StripFx.durationMin(101 - dur.intValue) + " min", color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(8.dp))
            // Unlike the speed slider, nothing is sent while dragging, only on release.
            IeSlider(
                value = dur.intValue, min = 1, max = 100,
                onValueChange = { dur.intValue = it },
                onValueFinished = { send("$k/spd/cmd", "${101 - dur.intValue}") }
            )
            Text(
                if (state.fx == 16) "Starts when the strip is switched on: put it in a schedule for a gentle morning."
                else "Switches the strip off at the end: a good last light at night.",
                color = Ie.faint, style = Ie.small
            )
        }
    }

    // The picker key doubles as the topic suffix: "c" on strip 1 sends to "s1c", "d" to "s1d".
    picking?.let { w ->
        ColourSheet(
            label = if (w == "c") "Colour" else "Second colour",
            value = if (w == "c") state.a else state.b,
            onDismiss = { picking = null }
        ) {
            send("$k$w", hex6(it))
            // The sheet closes only after the colour is sent.
            picking = null
        }
    }
}
