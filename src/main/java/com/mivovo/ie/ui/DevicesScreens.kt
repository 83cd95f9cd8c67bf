/*
 * Builds two Compose screens over shared app state: a device list grouped by room with status
 * filters, and a firmware-updates screen that lists devices with an available release or a job,
 * starts updates through a confirmation dialog and keeps the display on while any job is busy.
 * Both screens collect the HomeStore, DeviceHub and Updates flows as state, fall back to a Live
 * built from the saved host when a device has no live entry, and ask Updates for a release using
 * the firmware the device reports. UpdateItem, jobLine, ProgressLine and the small parts below
 * draw one device's update state for these screens.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.FirmwareList
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Updates

@Composable
fun AllDevicesScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Each collected flow recomposes the whole screen when it emits, so every count, filter and
    // group below is rebuilt from the latest home, live and job maps.
    val home by HomeStore.data.collectAsState()
    val live by DeviceHub.live.collectAsState()
    val jobs by Updates.jobs.collectAsState()
    // Read only to subscribe, so the screen recomposes when the catalog changes.
    Updates.catalog.collectAsState().value

    // Kept across recreation as a plain string; any value other than "online", "offline" or
    // "updates" reaches the else branch and shows every device.
    var filter by rememberSaveable { mutableStateOf("all") }

    // A device with no live entry gets a Live carrying only its saved host, so its online flag and
    // firmware are whatever Live defaults to.
    fun lv(d: SavedDevice): Live = live[d.id] ?: Live(host = d.host)
    // Passes the reported firmware, which may be null, and leaves to Updates.available whether a
    // release applies.
    fun upd(d: SavedDevice): FirmwareList.Release? = Updates.available(d, lv(d).fw)

    // Sorting on the lowercased name puts "alpha" before "Beta"; filter keeps this order, so each
    // room group below is alphabetical too.
    val devices = home.devices.sortedBy { it.name.lowercase() }
    val online = devices.count { lv(it).online }
    val updatable = devices.count { upd(it) != null }
    // The update filter falls back to all once nothing is left to update.
    val f = if (filter == "updates" && updatable == 0) "all" else filter
    val shown = devices.filter { d ->
        when (f) {
            "online" -> lv(d).online
            "offline" -> !lv(d).online
            "updates" -> upd(d) != null
            else -> true
        }
    }

    // The subtitle counts come from the unfiltered list, so they do not change with the chosen
    // chip.
    Page("All devices", onBack, "${plural(devices.size, "device")} · $online online") {
        // Returning from the Page lambda skips the chips, groups and no-match text when there is
        // nothing to list.
        if (devices.isEmpty()) {
            EmptyState(Ico.devices, "No devices yet", "Devices you add from the Home screen show up here, room by room.")
            return@Page
        }

        // The chip row takes entry slot 0, which is why the room cards below start counting at 1.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).enter(0),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Selection is judged on f, not filter, so "All" is the highlighted chip while the
            // fallback above is active.
            Chip("All ${devices.size}", f == "all") { filter = "all" }
            Chip("Online $online", f == "online") { filter = "online" }
            // Offline is total minus online, so the online and offline chips always add up to the
            // "All" count.
            Chip("Offline ${devices.size - online}", f == "offline") { filter = "offline" }
            // The chip appears only while some device can update, the same condition under which f
            // can stay "updates".
            if (updatable > 0) Chip("Update ready $updatable", f == "updates") { filter = "updates" }
        }

        // One pair per room in the home's room order, empty rooms included, then a "No room" pair
        // for shown devices whose roomId matches no room id.
        val groups = home.rooms.map { r ->
            r.name to shown.filter { it.roomId == r.id }
        } + ("No room" to shown.filter { d -> home.rooms.none { it.id == d.roomId } })

        // Only non-empty groups count towards the entry animation order.
        var index = 1
        for ((name, list) in groups) {
            if (list.isEmpty()) continue
            // The trailing count is the number of devices in this group after filtering, not the
            // room's total.
            SectionTitle(name) {
                Text("${list.size}", color = Ie.faint, style = Ie.small)
            }
            // Example: Kitchen with 2 shown devices, Hall with 0, Study with 1; Kitchen gets
            // enter(1), Hall is skipped, Study gets enter(2).
            GlassCard(Modifier.fillMaxWidth().enter(index), padding = 8.dp) {
                list.forEach { d ->
                    DeviceLine(d, lv(d), upd(d) != null, jobs[d.id], onClick = { onOpen(d.id) })
                }
            }
            index++
        }
        // Follows the groups, which are all empty here; with the offline filter an empty result
        // means every device is online, so the text says so.
        if (shown.isEmpty()) {
            Text(
                text = if (f == "offline") "Every device is online." else "No devices match.",
                color = Ie.dim,
                style = Ie.text15,
                modifier = Modifier.padding(vertical = 20.dp),
            )
        }
    }
}

/**
 * Renders one tappable device row: kind icon tinted amber when isLit holds, name, model and
 * firmware, an optional job line, an Update tag, a live dot and a chevron.
 */
@Composable internal fun DeviceLine(d: SavedDevice, l: Live, update: Boolean, job: Updates.Job?, onClick: () -> Unit) {
    val lit = isLit(l)
    Row(
        modifier = Modifier.fillMaxWidth().pressable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBubble(
            kindIcon(d.kind),
            if (lit) Ie.amber else Ie.dim,
            if (lit) Ie.amber.copy(alpha = .18f) else Ie.well,
            40.dp, 13.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line with an ellipsis so the tag and dot on the right keep
            // their place.
            Text(d.name, color = Ie.text, style = Ie.head, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Firmware reported by the live state wins over the saved value, so a device heard
            // after updating shows its new version.
            Text(
                text = "${d.model} · firmware ${l.fw ?: d.fw}",
                style = Ie.small, color = Ie.dim,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Only a busy job adds this third line; a finished job leaves the row as it was.
            if (job != null && job.busy) Text(jobLine(job), style = Ie.small, color = Ie.cyan, maxLines = 1)
        }
        // The tag is hidden while a job is busy, so a row shows either progress text or "Update",
        // never both.
        if (update && (job == null || !job.busy)) {
            Tag("Update", Ie.cyan)
            Spacer(Modifier.width(8.dp))
        }
        LiveDot(l.online, 7.dp, checked = l.checked)
        Icon(Ico.chev, null, Modifier.padding(start = 4.dp).size(16.dp), Ie.faint)
    }
}

/** A device's live state, or one built from its saved host while none was heard. */
internal fun allDevicesLive(live: State<Map<String, Live>>, d: SavedDevice): Live = live.value[d.id] ?: Live(host = d.host)

/** The release the device can update to, or null. */
internal fun allDevicesUpdate(live: State<Map<String, Live>>, d: SavedDevice): FirmwareList.Release? =
    Updates.available(d, allDevicesLive(live, d).fw)

// --- Updates ---

/** As [allDevicesLive], for the Updates screen. */
internal fun updatesLive(live: State<Map<String, Live>>, d: SavedDevice): Live = live.value[d.id] ?: Live(host = d.host)

/** The device's update job; reading [jobs] subscribes the caller to job changes. */
internal fun updatesJob(jobs: State<Map<String, Updates.Job>>, live: State<Map<String, Live>>, d: SavedDevice): Updates.Job? {
    jobs.value
    // Looks the job up by device id together with the firmware the device reports now, using the
    // same live fallback as above.
    return Updates.jobFor(d.id, updatesLive(live, d).fw)
}

/**
 * Lists devices needing or running updates above an "Up to date" section, with per-device and
 * update-all actions behind a confirmation dialog.
 */
@Composable
fun UpdatesScreen(onBack: () -> Unit) {
    val home by HomeStore.data.collectAsState()
    val live by DeviceHub.live.collectAsState()
    val jobs by Updates.jobs.collectAsState()
    val cat by Updates.catalog.collectAsState()
    var confirm by remember { mutableStateOf<String?>(null) }       // device id, or "*" for all

    // Runs once when the screen enters composition. Example: checkedAt of 0 gives a huge
    // difference and triggers a check; a check 4 minutes ago gives 240000 ms, under the 600000 ms
    // limit, so none runs.
    LaunchedEffect(Unit) {
        if (System.currentTimeMillis() - cat.checkedAt > 10 * 60_000L) Updates.check()
    }

    // Holds the screen on while any update is running.
    KeepAwake(jobs.values.any { it.busy })

    fun lv(d: SavedDevice): Live = live[d.id] ?: Live(host = d.host)
    fun job(d: SavedDevice): Updates.Job? {
        // Read only to subscribe, so rows recompose when a job changes.
        jobs
        return Updates.jobFor(d.id, lv(d).fw)
    }

    val devices = home.devices.sortedBy { it.name.lowercase() }
    // A device stays listed while jobFor returns a job even if no release applies any more, so a
    // finished job's result stays on its card.
    val listed = devices.filter { Updates.available(it, lv(it).fw) != null || job(it) != null }
    // Every device not listed counts as up to date, including ones never heard from.
    val current = devices.filter { it !in listed }
    // Example: three listed devices, one offline and one busy, leave one startable, which is too
    // few for the Update all button.
    val startable = listed.filter { d ->
        lv(d).online && Updates.available(d, lv(d).fw) != null && job(d)?.busy != true
    }

    // The refresh action is hidden while a check runs, so no second check can be started from here
    // until it ends.
    Page("Firmware updates", onBack, checkedLine(cat), actions = {
        if (!cat.checking) {
            CircleAction(Ico.refresh, "Check now") { Updates.check() }
        }
    }) {
        // The error banner shows above the list too, not just in the empty state.
        cat.error?.let { Banner(it, Tone.Bad) }

        // The title prefers the checking state over an error, while the icon depends only on
        // whether an error is set.
        if (listed.isEmpty()) {
            EmptyState(
                if (cat.error != null) Ico.refresh else Ico.check,
                when {
                    cat.checking -> "Checking for updates"
                    cat.error != null -> "No update to show"
                    else -> "Everything is up to date"
                },
                when {
                    devices.isEmpty() -> "Add a device first. Its updates will show here."
                    cat.error != null -> "Nothing is ever installed from a list that fails its checks. " +
                        "Tap the round arrow to try again."
                    else -> "Every device runs the newest firmware. The app looks again by itself every few hours."
                },
            )
        } else {
            // A single startable device uses its own card button; "*" in confirm selects the
            // update-all dialog.
            if (startable.size > 1) {
                Box(Modifier.enter(0)) {
                    PulseButton("Update all (${startable.size})", icon = Ico.update) { confirm = "*" }
                }
            }

            // Cards start at slot 1 whether or not the button took slot 0; animateContentSize
            // smooths height changes as job lines come and go.
            listed.forEachIndexed { i, d ->
                GlassCard(Modifier.fillMaxWidth().enter(1 + i).animateContentSize()) {
                    // The release may be null for a device listed only for its job; UpdateItem
                    // then offers Dismiss once the job is no longer busy.
                    UpdateItem(d, lv(d), Updates.available(d, lv(d).fw), job(d), true) { confirm = d.id }
                }
            }
        }

        if (current.isNotEmpty()) {
            SectionTitle("Up to date")
            GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
                current.forEach { d ->
                    val l = lv(d)
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconBubble(Ico.devices, Ie.green, Ie.green.copy(alpha = .12f), 34.dp, 11.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(d.name, color = Ie.text, style = Ie.text15, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // Shows the reported firmware when there is one, else the saved value.
                            Text(l.fw ?: d.fw, style = Ie.small, color = Ie.dim)
                        }
                        LiveDot(l.online, 7.dp, checked = l.checked)
                    }
                }
            }
        }

        // Always shown at the bottom, whatever the list holds.
        Banner(
            "Updates are signed by Northgate Devices and checked twice before they reach a device. " +
                "Keep this phone on the same Wi-Fi until it finishes. The device restarts once, " +
                "so its lights go off for a few seconds. If the new firmware cannot stay on the Wi-Fi, " +
                "the device goes back to its old one by itself.",
            icon = Ico.lock,
        )
    }

    // Composed after Page, so the dialog is drawn over the screen.
    confirm?.let { id ->
        if (id != "*") {
            // Device and release are looked up again on every recomposition, so a removed device
            // or a release that no longer applies closes the dialog.
            val d = home.devices.firstOrNull { it.id == id }
            val r = if (d != null) Updates.available(d, lv(d).fw) else null
            if (d != null && r != null) {
                // Both buttons clear confirm first so the dialog closes; start receives only the
                // device id.
                UpdateConfirmOne(d, lv(d), r, onYes = { confirm = null; Updates.start(d.id) }, onNo = { confirm = null })
            } else {
                // Clears the state from an effect rather than writing it during composition.
                LaunchedEffect(id) { confirm = null }
            }
        } else {
            // The count in the title is startable.size at this recomposition and follows changes
            // while the dialog is open.
            UpdateConfirm(
                "Update ${plural(startable.size, "device")}?",
                "One device at a time. Each one restarts once and its lights go off for a few seconds. " +
                    "Keep the app open until all of them finish (at home or, through the Northgate cloud, away from it).",
                onYes = { confirm = null; Updates.startAll() },
                onNo = { confirm = null },
            )
        }
    }
}

/**
 * The checking state comes before the timestamp, and a checkedAt of 0 means no check has finished
 * yet.
 */
private fun checkedLine(c: Updates.Catalog): String = when {
    c.checking -> "Checking for updates…"
    c.checkedAt == 0L -> "Not checked yet"
    else -> "Checked " + ago(System.currentTimeMillis() - c.checkedAt)
}

/**
 * Integer division truncates: 59 s gives "just now", 90 min gives "1 h ago", 3000 min gives "2
 * days ago"; a negative gap from a clock moved back also gives "just now".
 */
private fun ago(ms: Long): String {
    val min = ms / 60_000
    return when {
        min < 1L -> "just now"
        min < 60L -> "$min min ago"
        min < 1440L -> "${min / 60} h ago"
        else -> "${min / 1440} days ago"
    }
}

/**
 * Shows one device's update card: the button is Update or Try again while a release exists and no
 * job is busy, enabled only when online; Dismiss appears for a finished job without a release; a
 * busy job shows no button.
 */
@Composable fun UpdateItem(d: SavedDevice, l: Live, r: FirmwareList.Release?, job: Updates.Job?, showName: Boolean, onUpdate: () -> Unit) {
    val fw = l.fw ?: d.fw
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBubble(Ico.update, Ie.cyan, Ie.cyan.copy(alpha = .12f), 40.dp, 13.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                if (showName) d.name else "Firmware update", color = Ie.text, style = Ie.head,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // The job's target wins over the release version, so the arrow keeps pointing at what
            // is being installed.
            val to = job?.to ?: r?.version
            // Example: firmware 1.2 with release 1.3 and no job shows "1.2  →  1.3"; a Done job
            // shows just the firmware line.
            val line = if (to != null && job !is Updates.Job.Done) "$fw  →  $to"
                       else "firmware $fw"
            Text(line, style = Ie.small, color = Ie.dim)
        }
        if (r != null && job?.busy != true) {
            PillButton(if (job is Updates.Job.Failed || job is Updates.Job.WentBack) "Try again" else "Update", l.online, onUpdate)
        } else if (job != null && !job.busy) {
            TextButton(onClick = { Updates.clear(d.id) }) { Text("Dismiss", color = Ie.dim) }
        }
    }
    when (job) {
        null -> {
            // Release notes show only before any job starts, and blank notes add no spacer.
            r?.notes?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(10.dp)); Text(it, style = Ie.small, color = Ie.dim) }
            if (r != null && !l.online) {
                Spacer(Modifier.height(8.dp))
                Text("Offline. The update can start once the device is back on the Wi-Fi.", style = Ie.small, color = Ie.faint)
            }
        }
        is Updates.Job.Done -> { Spacer(Modifier.height(12.dp)); Result(Ico.check, Ie.green, jobLine(job)) }
        is Updates.Job.WentBack -> { Spacer(Modifier.height(12.dp)); Result(Ico.refresh, Ie.amber, jobLine(job)) }
        is Updates.Job.Failed -> { Spacer(Modifier.height(12.dp)); Result(Ico.help, Ie.red, jobLine(job)) }
        else -> {
            Spacer(Modifier.height(12.dp))
            // Downloading and Sending pass their progress, Waiting passes 0 for an empty bar, and
            // Restarting and Proving pass null for the moving sweep.
            ProgressLine((job as? Updates.Job.Downloading)?.progress ?: (job as? Updates.Job.Sending)?.progress ?: (job as? Updates.Job.Waiting)?.let { 0f })
            Spacer(Modifier.height(8.dp))
            Text(jobLine(job), style = Ie.small, color = Ie.dim)
        }
    }
}

@Composable private fun Result(icon: ImageVector, tint: Color, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.size(18.dp), tint)
        Spacer(Modifier.width(8.dp))
        Text(text, style = Ie.small.copy(fontWeight = FontWeight.Medium), color = Ie.text)
    }
}

/**
 * Progress fractions are multiplied by 100 and truncated, so 0.999 shows as 99%.
 */
fun jobLine(j: Updates.Job): String = when (j) {
    is Updates.Job.Waiting -> "Waiting for the device before it"
    is Updates.Job.Downloading -> "Downloading ${(j.progress * 100).toInt()}%"
    is Updates.Job.Sending -> "Sending to the device ${(j.progress * 100).toInt()}%"
    is Updates.Job.Restarting -> "Restarting with ${j.to}. Its lights may go off for a few seconds."
    is Updates.Job.Proving -> "Running ${j.to}. Checking it stays on the Wi-Fi before keeping it…"
    is Updates.Job.Done -> "Updated to ${j.to}"
    is Updates.Job.WentBack -> "${j.to} did not hold, so the device went back to ${j.running}. It works as before."
    is Updates.Job.Failed -> j.message
}

/**
 * Builds the single-device text: old and new firmware, the notes on their own line when not blank,
 * then the restart warning.
 */
@Composable fun UpdateConfirmOne(d: SavedDevice, l: Live, r: FirmwareList.Release, onYes: () -> Unit, onNo: () -> Unit) {
    UpdateConfirm(
        title = "Update ${d.name}?",
        text = "Firmware ${l.fw ?: d.fw} → ${r.version}." +
            (if (r.notes.isNotBlank()) "\n${r.notes}" else "") +
            "\n\nThe device restarts once and its lights go off for a few seconds. " +
            "Keep the app open until it finishes (at home or, through the Northgate cloud, away from it).",
        onYes = onYes, onNo = onNo,
    )
}

@Composable fun UpdateConfirm(title: String, text: String, onYes: () -> Unit, onNo: () -> Unit) {
    // Tapping outside or pressing back calls onNo, the same as Cancel.
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onClick = onYes) { Text("Update", color = Ie.cyan, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = onNo) { Text("Cancel", color = Ie.dim) } },
        title = { Text(title, style = Ie.title) },
        text = { Text(text, style = Ie.text15, color = Ie.dim) },
        containerColor = Ie.cardHi,
    )
}

// ————— small parts —————

/** Progress in 0..1, or null for an indeterminate sweep. */
@Composable fun ProgressLine(progress: Float?, modifier: Modifier = Modifier) {
    // Colors and brush are read here because the Canvas draw lambda is not composable.
    val well = Ie.well
    val brush = Ie.pulse
    // Animates over 300 ms; null counts as 0, so switching from the sweep to real progress grows
    // the bar from empty.
    val shown by animateFloatAsState(progress ?: 0f, tween(300), label = "p")
    val phase = rememberInfiniteTransition(label = "sweep")
    // Loops 0 to 1 every 1400 ms at constant speed and keeps running even while real progress is
    // shown.
    val x by phase.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "x")
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val r = CornerRadius(size.height / 2)
        drawRoundRect(well, cornerRadius = r)
        if (progress != null) {
            if (shown > 0f) drawRoundRect(brush, size = Size(size.width * shown, size.height), cornerRadius = r)
        } else {
            // A band, 28% of the width, crossing it
            val w = size.width * 0.28f
            // Example: width 100 gives w 28; x 0 gives x0 -28 and nothing drawn, x 0.5 draws
            // 36..64, x 1 gives x0 100 and nothing drawn, so the band enters and leaves fully off
            // the edges.
            val x0 = (size.width + w) * x - w
            val a = x0.coerceAtLeast(0f)
            val b = (x0 + w).coerceAtMost(size.width)
            if (b > a) drawRoundRect(brush, topLeft = Offset(a, 0f), size = Size(b - a, size.height), cornerRadius = r)
        }
    }
}

/** Keeps the screen on while [on] holds, and lets go when it turns false or this leaves the composition. */
@Composable fun KeepAwake(on: Boolean) {
    val view = LocalView.current
    DisposableEffect(on) {
        // On each change of on, onDispose first sets the flag false and the new effect then
        // applies the new value.
        view.keepScreenOn = on
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * A rounded pill with a 14% tint of the color behind text in that color.
 */
@Composable fun Tag(text: String, color: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = .14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) { Text(text, style = Ie.small.copy(fontWeight = FontWeight.SemiBold), color = color) }
}

@Composable fun PillButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button takes the faint color for both its text and its tinted background, and
    // pressable gets enabled set to false.
    val fg = if (enabled) Ie.cyan else Ie.faint
    Box(
        modifier = Modifier.pressable(enabled = enabled, haptic = true, onClick = onClick)
            .clip(RoundedCornerShape(50)).background(fg.copy(alpha = .16f))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(text, style = Ie.small.copy(fontWeight = FontWeight.SemiBold), color = fg) }
}
