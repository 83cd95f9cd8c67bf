/*
 * Builds the voice-control settings screen and its small drawing, launching and phrase helpers.
 * VoiceScreen reads three state flows, Voice.state, HomeStore.data and Sharing.state, and asks
 * Voice to refresh once when the screen opens. The switch calls Voice.enable or Voice.disable in a
 * coroutine and keeps any returned message locally. While voice is on, the chosen assistant index
 * selects the step texts, the package that openApp launches, and the wake word that phrases uses
 * for its examples. openApp and hasApp both find an app through its launch intent, so an app
 * counts as installed only when it has one.
 */
package com.mivovo.ie.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Voice

// Remote & voice screen: turns voice control on or off, walks through linking
// Alexa or Google Home and lists the devices voice control can reach.
@Composable
fun VoiceScreen(onBack: () -> Unit) {
    // collectAsState recomposes the screen on every emission; st.on, st.ready and st.note drive
    // the hero, the banners and the device rows.
    val st by Voice.state.collectAsState()
    val home by HomeStore.data.collectAsState()
    // share.canManage enables the switch and decides whether the lock banner is shown.
    val share by Sharing.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the latest message from the switch handler; remember keeps it only while the screen
    // stays in composition, and it wins over st.note below.
    var msg = remember { mutableStateOf<String?>(null) }
    // Toggled both by tapping the accounts card and by the switch inside it, so the two always
    // agree.
    var showCloud = remember { mutableStateOf(false) }
    // Preselect Google Home only when it is installed and Alexa isn't.
    // Index 0 is Alexa and 1 is Google Home, matching the order of the Segmented labels below.
    val asst = remember {
        // remember evaluates the installed-app check once, so installing an assistant while the
        // screen is open does not move the selection; the Segmented control can still change it.
        mutableStateOf(
            if (!hasApp(ctx, ALEXA_PKG) && hasApp(ctx, GHOME_PKG)) 1 else 0,
        )
    }

    // The Unit key makes the refresh run once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { Voice.refresh() }

    // Devices that voice control can reach.
    val devs = home.devices.filter { Voice.eligible(it) }
    // Counts only eligible devices whose id is in st.ready, so ids in st.ready for other devices
    // are ignored; for example 3 eligible devices with 2 ready ids show "2 of 3 ready".
    val ready = devs.count { it.id in st.ready }

    Page(title = "Remote & Voice", onBack = onBack) {
        // ── Hero ──
        GlassCard(
            Modifier.fillMaxWidth().enter(0).clip(RoundedCornerShape(28.dp))
                .drawBehind {
                    // The tint fades from top to transparent, at 0.16 alpha when voice is on and
                    // 0.06 when off.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(AlexaBlue.copy(if (st.on) 0.16f else 0.06f), Color.Transparent),
                        ),
                    )
                },
            padding = 20.dp,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceMark(48.dp, st.on)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Alexa + Google Home",
                            color = Ie.text,
                            style = Ie.head)
                        Spacer(Modifier.height(6.dp))
                        // Off shows a dim "Off"; on with at least one ready device shows the green
                        // count; on with none ready, including when no device is eligible, shows
                        // blue "Preparing control…".
                        StatusPill(
                            if (!st.on) "Off" else if (ready > 0) "$ready of ${devs.size} ready" else "Preparing control…",
                            if (!st.on) Ie.dim else if (ready > 0) Color(0xFF46D395) else AlexaBlue,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "The same devices the app controls become available to your voice "
                    + "assistant. A short private setup begins automatically when you turn "
                    + "this on — use the steps below to finish linking in your assistant app.",
                    color = Ie.dim,
                    style = Ie.small.copy(lineHeight = 17.sp),
                )
                Spacer(Modifier.height(14.dp))
                // When canManage is false the switch still reflects st.on but cannot be changed.
                Switch(
                    checked = st.on,
                    enabled = share.canManage,
                    onCheckedChange = { want ->
                        scope.launch {
                            // Clearing first drops an earlier message while the call runs, so the
                            // banner falls back to st.note until a new result arrives.
                            msg.value = null
                            // Either call returns an explanation only when something got in its way.
                            try { msg.value = if (want) Voice.enable() else Voice.disable() }
                            catch (e: Throwable) { msg.value = e.message ?: "Could not prepare voice control." }
                        }
                    },
                )
            }
        }

        if (!share.canManage) {
            Banner("Only the owner or an admin of this home can turn this on or off.",
                Tone.Warm, Ico.lock,
            )
        }
        // Status / error note
        val note = msg.value ?: st.note
        if (note != null) Banner(note, Tone.Warm)

        // The steps, examples and device list exist only while voice is on; the accounts card
        // below is always shown.
        if (st.on) {
            // ── Link in 3 steps ──
            SectionTitle("Link in 3 steps")
            Box(Modifier.fillMaxWidth().enter(1)) {
                // Writing the index back into asst flips every step text, the button target and
                // the example wake word at once.
                Segmented(listOf("Alexa", "Google Home"), asst.value) { asst.value = it }
            }
            GlassCard(Modifier.fillMaxWidth().enter(1)) {
                val alexa = asst.value == 0
                Column(Modifier.fillMaxWidth()) {
                    Step(1, if (alexa) "Open the Alexa app" else "Open Google Home",
                        if (alexa) "Tap “Open Alexa app” below or launch it from your apps."
                        else "Tap “Open Google Home” below or launch it from your apps.")
                    StepLine()
                    Step(2,
                        if (alexa) "Skills → Northwind Home" else "Add the “Northwind Home” action",
                        if (alexa) "Account opens in your browser for sign-in (phone not needed)."
                        else "Add the action in Google Home to link your devices.",
                    )
                    StepLine()
                    Step(3,
                        if (alexa) "Discover devices" else "Confirm the home",
                        if (alexa) "Ask Alexa to discover devices, then control them by voice."
                        else "Confirm the home, sync devices, then ask your Google Assistant.",
                    )
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = { openApp(ctx, if (alexa) ALEXA_PKG else GHOME_PKG) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (alexa) "Open Alexa app" else "Open Google Home")
                    }
                }
            }

            // ── Try saying ──
            val examples = if (asst.value == 0)
                // Only the Alexa examples include scene names; the Google variant passes an empty
                // list, so its phrases come from devices alone.
                phrases(devs, home.scenes.map { it.name }, "Alexa")
            else
                phrases(devs, listOf(), "Hey Google")
            // The list is empty only when there are no eligible devices and no scene phrases were
            // produced.
            if (examples.isNotEmpty()) {
                SectionTitle("Try saying")
                Row(
                    Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .enter(2),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) { examples.forEach { SayBubble(it) } }
            }

            // ── Devices ──
            if (devs.isNotEmpty()) {
                SectionTitle("Devices", right = {
                    Text("$ready/${devs.size} ready",
                        color = Ie.dim,
                        style = Ie.small)
                })
                GlassCard(Modifier.fillMaxWidth().enter(3), padding = 8.dp) {
                    Column(Modifier.fillMaxWidth()) {
                        // A divider goes before every row except the first.
                        devs.forEachIndexed { idx, d ->
                            if (idx > 0) Divider(color = Ie.line)
                            // Ready devices get the green accent; the others use AlexaBlue at 60
                            // percent.
                            val accent = if (d.id in st.ready) Color(0xFF46D395)
                                         else if (st.on) AlexaBlue.copy(0.6f) else Ie.dim
                            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Icon(kindIcon(d), contentDescription = null,
                                    modifier = Modifier.size(34.dp).clip(RoundedCornerShape(11.dp))
                                        .background(accent.copy(0.12f))
                                        .border(1.dp, accent.copy(0.28f), RoundedCornerShape(11.dp))
                                        .padding(8.dp),
                                    tint = accent)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(d.name,
                                        color = Ie.text,
                                        style = Ie.small.copy(fontSize = 14.sp),
                                        maxLines = 1)
                                    // The row status follows the same ready check as the accent
                                    // colour above.
                                    val status = if (d.id in st.ready) "Ready for voice"
                                                 else if (st.on) "Awaiting assistant setup" else "Will be available"
                                    Text(status,
                                        color = Ie.dim,
                                        style = Ie.small)
                                }
                            }
                        }
                    }
                }
            }
        }

        // ── Accounts & setup key ──
        GlassCard(Modifier.fillMaxWidth().enter(4),
            onClick = { showCloud.value = !showCloud.value },
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Accounts & setup key",
                            color = Ie.text,
                            style = Ie.head.copy(fontSize = 13.5.sp))
                        Text("Optional — only needed to use cloud sign-in across devices.",
                            color = Ie.dim,
                            style = Ie.small)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Sets showCloud directly, while a tap elsewhere on the card inverts it.
                    Switch(
                        checked = showCloud.value,
                        onCheckedChange = { showCloud.value = it },
                    )
                }
                if (showCloud.value) {
                    Spacer(Modifier.height(10.dp))
                    Text("Linked accounts and setup keys are managed from your assistant app.",
                        color = Ie.dim,
                        style = Ie.small)
                }
            }
        }

        // bottom breathing room
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shared tint for the voice mark, hero gradient, step badges and phrase bubbles; internal so other
 * screens in the module can use it.
 */
internal val AlexaBlue = Color(0xFF00CAFF)

@Composable
private fun VoiceMark(size: Dp, on: Boolean) {
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(AlexaBlue.copy(if (on) 0.18f else 0.10f))
            .border(1.dp, AlexaBlue.copy(0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas is 58 percent of the box and r is half its smaller side; with size 48.dp the
        // canvas is about 27.8dp, r about 13.9dp, the ring radius about 11.8dp with a 2.5dp
        // stroke, and the dot about 4.9dp.
        Canvas(Modifier.size(size * 0.58f)) {
            val r = this.size.minDimension / 2f
            // A ring radius of 0.85r plus half the 0.18r stroke reaches 0.94r, so the ring stays
            // inside the canvas.
            drawCircle(AlexaBlue, radius = r * 0.85f, style = Stroke(width = r * 0.18f))
            drawCircle(AlexaBlue, radius = r * 0.35f)
        }
    }
}

@Composable
internal fun StatusPill(text: String, color: Color) {
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(color.copy(0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(text,
            color = Ie.text,
            style = Ie.small.copy(fontSize = 12.sp))
    }
}

/**
 * Draws a numbered gradient badge beside a title and body; the top padding on the text column
 * lines the title up with the 30dp badge.
 */
@Composable
internal fun Step(n: Int, title: String, body: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(30.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(AlexaBlue, Ie.violet))),
            contentAlignment = Alignment.Center,
        ) {
            Text("$n", color = Color.White,
                style = Ie.head.copy(fontSize = 14.sp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(top = 4.dp)) {
            Text(title,
                color = Ie.text,
                style = Ie.head)
            Text(body,
                color = Ie.dim,
                style = Ie.small)
        }
    }
}

@Composable
internal fun StepLine() {
    // A 14dp start inset plus 2dp width puts the line at 14 to 16dp, centred under the 15dp
    // midpoint of the Step badge.
    Box(Modifier.padding(start = 14.dp, top = 2.dp, bottom = 2.dp)
        .width(2.dp).height(14.dp).background(Ie.line))
}

@Composable
private fun SayBubble(text: String) {
    // The small 4dp bottom-start corner gives the bubble a speech tail; maxLines = 1 keeps each
    // bubble one line inside the horizontally scrolling row.
    Row(
        Modifier.clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp))
            .background(AlexaBlue.copy(0.12f))
            .border(1.dp, AlexaBlue.copy(0.25f), RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("“${text}”", color = Ie.text,
            style = Ie.small.copy(fontSize = 14.sp),
            maxLines = 1)
    }
}

/**
 * Maps the device kind string to an icon; any kind other than the three listed falls back to the
 * chip icon.
 */
internal fun kindIcon(d: SavedDevice): ImageVector = when (d.kind) {
    "stair" -> Ico.stair; "relay" -> Ico.switches; "dimmer" -> Ico.dimmer
    else -> Ico.chip
}

// ── helpers ──

private const val ALEXA_PKG = "com.amazon.dee.app"
private const val GHOME_PKG = "com.google.android.apps.chromecast.app"

// Launches the app, or its Play Store page when it isn't installed; failures are ignored.
internal fun openApp(ctx: Context, pkg: String) {
    // getLaunchIntentForPackage returns null when no launchable activity is found for the package,
    // and then a store-page view intent is used instead.
    val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
        ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context; runCatching
        // swallows a failed start, such as when no activity can handle the store link.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The click action that opens the Alexa app (or its store page). */
internal fun openAlexaApp(ctx: Context): () -> Unit = { openApp(ctx, ALEXA_PKG) }

/** The click action that opens Google Home (or its store page). */
internal fun openGoogleHome(ctx: Context): () -> Unit = { openApp(ctx, GHOME_PKG) }

/**
 * Uses the same lookup as openApp, so preselection and launching agree on what counts as
 * installed.
 */
private fun hasApp(ctx: Context, pkg: String): Boolean =
    ctx.packageManager.getLaunchIntentForPackage(pkg) != null

/**
 * Builds example commands in a fixed order; for stairs A and B, dimmer C, scenes Evening, Movie
 * and Away, and wake "Alexa" it yields: turn on A, set C to 50 percent, turn off C, turn on
 * Evening, turn on Movie, turn off B.
 */
private fun phrases(devs: List<SavedDevice>, scenes: List<String>, wake: String): List<String> {
    val p = mutableListOf<String>()
    devs.firstOrNull { it.kind == "stair" }
        ?.let { p += "$wake, turn on ${it.name}" }
    devs.firstOrNull { it.kind == "dimmer" }
        ?.let { p += "$wake, set ${it.name} to 50 percent"
                p += "$wake, turn off ${it.name}" }
    // At most two scenes are used, in the order given.
    scenes.take(2).forEach { p += "$wake, turn on $it" }
    // Only a second stair device, if present, gets a turn-off phrase.
    devs.filter { it.kind == "stair" }.drop(1).take(1)
        .forEach { p += "$wake, turn off ${it.name}" }
    // Fallback only when nothing above matched, for example relays only and no scenes, giving a
    // turn-on for the first device.
    if (p.isEmpty()) devs.firstOrNull()
        ?.let { p += "$wake, turn on ${it.name}" }
    // distinct drops repeats, such as a scene named like the first stair device, and the result is
    // capped at six phrases.
    return p.distinct().take(6)
}
