package com.mivovo.ie.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Limits
import com.mivovo.ie.net.Ble
import com.mivovo.ie.pair.Pairing
import com.mivovo.ie.pair.Sticker
import com.mivovo.ie.pair.StickerScanner
import kotlinx.coroutines.delay

// Runtime permissions that Bluetooth scanning needs on this Android version.
private fun blePermissions(): Array<String> = Ble.permissions()

// True only when every given permission has been granted.
private fun hasAll(ctx: Context, perms: Array<String>) = perms.all {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
}

// Is the Bluetooth adapter present and turned on? Checked so we never scan
// with the radio off and so we can offer the turn-on prompt.
private fun bluetoothOn(ctx: Context): Boolean {
    // The cast gives null if the service is missing, and the adapter is null on devices without
    // Bluetooth. Both count as off.
    val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return mgr?.adapter?.isEnabled == true
}

// Android below 12 needs location on to see any BLE advert.
// Android 12 and up find devices without it.
private fun locationOk(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
        (ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            ?.let { LocationManagerCompat.isLocationEnabled(it) } == true

/**
 * The comparisons are strict. -59 is "strong", -60 is "good", and -75 is already "weak, move
 * closer".
 */
private fun signal(rssi: Int) = when {
    rssi > -60 -> "strong signal"; rssi > -75 -> "good signal"; else -> "weak, move closer"
}

/** Live scan screen. On entry: ask BLE permission, then loop scan windows.
 *  Newly-seen devices appear with a "tap to pair" affordance. */
@Composable
fun AddDeviceScreen(onBack: () -> Unit, onStart: () -> Unit) {
    val context = LocalContext.current
    val perms = remember { blePermissions() }
    var granted by remember { mutableStateOf(hasAll(context, perms)) }
    var btOn by remember { mutableStateOf(bluetoothOn(context)) }
    var locOn by remember { mutableStateOf(locationOk(context)) }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted = hasAll(context, perms) }
    // The result code is ignored. The adapter is asked directly, because the user may have turned
    // Bluetooth on in some other way.
    val enableBt = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { btOn = bluetoothOn(context) }
    // Location is asked again when the user comes back from the settings screen.
    val openLoc = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { locOn = locationOk(context) }
    val nearby by Pairing.nearby.collectAsState()
    // Saved devices, by the last six characters of their id.
    val known = HomeStore.data.collectAsState().value.devices.map { it.id.takeLast(6) }.toSet()
    val chosenS = remember { mutableStateOf<Pairing.Nearby?>(null) }; var chosen by chosenS
    // a scanned sticker naming a device that is not in range yet.
    // Pairing starts by itself the moment its advert arrives; see the effect below.
    val wantedS = remember { mutableStateOf<Sticker?>(null) }; var wanted by wantedS
    // a code read from a sticker without a name, used for the next tapped device
    val codeForNextS = remember { mutableStateOf<String?>(null) }; var codeForNext by codeForNextS
    val scanNoteS = remember { mutableStateOf<Pair<String, Boolean>?>(null) }; var scanNote by scanNoteS // text, good?

    fun pairWith(n: Pairing.Nearby, code: String?) =
        pairWith(context, onStart, wantedS, codeForNextS, chosenS, scanNoteS, n, code ?: Pairing.OPEN_POP)
    fun scanSticker() = scanSticker(context, scanNoteS, onStart, wantedS, codeForNextS, chosenS)
    // the wanted device showed up: pair it with the sticker's code
    LaunchedEffect(nearby, wanted, chosen) {
        // While the code dialog is open the sticker wait does not fire, so one device cannot be
        // paired twice at once. Because chosen is a key, the effect runs again when the dialog
        // closes and can then pick up the wanted device.
        if (chosen != null) return@LaunchedEffect
        val s = wanted ?: return@LaunchedEffect
        nearby.firstOrNull { it.name.equals(s.name, ignoreCase = true) }?.let { pairWith(it, s.code) }
    }
    // ask for permission once and warm up the sticker scanner; stop scanning on leave
    LaunchedEffect(Unit) { if (!granted) ask.launch(perms); StickerScanner.prepare(context) }
    // The scan is stopped whenever the screen leaves composition, and not only when Back is
    // pressed.
    DisposableEffect(Unit) { onDispose { Pairing.stopScan() } }
    // keep re-arming the bounded scans while we're open, but only with permission,
    // Bluetooth and (where needed) Location on; otherwise just show the prompt below
    LaunchedEffect(granted, btOn, locOn) {
        // A false key ends this effect. When the loop below sees Bluetooth or Location go off, it
        // changes a key, which cancels the loop and shows the matching prompt instead.
        if (!granted || !btOn || !locOn) return@LaunchedEffect
        while (true) {
            Pairing.scan(context); delay(6500)
            // These are re-read after each wait, so switching the radio or Location off while the
            // screen is open is noticed within one cycle.
            btOn = bluetoothOn(context); locOn = locationOk(context)
        }
    }

    // The scan is stopped before navigating, so no scan result arrives after the screen is gone.
    Page("Add device", onBack = { Pairing.stopScan(); onBack() }) {
        when {
            !granted -> {
                EmptyState(Ico.bluetooth, "Allow nearby devices",
                    "New devices are found over Bluetooth. The app only looks for ie devices; nothing is shared.")
                PulseButton("Allow") { ask.launch(perms) }
            }
            !btOn -> {
                EmptyState(Ico.bluetooth, "Bluetooth is off",
                    "New devices are added over Bluetooth. You can switch it off again afterwards.")
                PulseButton("Turn on Bluetooth") { enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            }
            !locOn -> {
                EmptyState(Ico.wifi, "Location is off",
                    "On this Android version a Bluetooth search only works with Location switched on.")
                PulseButton("Open location settings") { openLoc.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            }
            else -> {
                // Scanner
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { DeviceScanner(nearby.size) }
                Text("Looking for new devices nearby", modifier = Modifier.fillMaxWidth(), style = Ie.head,
                    color = Ie.text, textAlign = TextAlign.Center)
                Text("Keep your phone close to the device. For 10 minutes after it is switched on in pairing mode, it adds without a code.",
                    modifier = Modifier.fillMaxWidth(), style = Ie.small, color = Ie.dim, textAlign = TextAlign.Center)
                SoftButton("Scan the QR on the sticker", icon = Ico.qr) { scanSticker() }
                scanNote?.let { (m, ok) -> Notice(m, ok, !ok) }
                // QR read for a device not in range yet: say so, and let them cancel
                wanted?.let { sticker ->
                    GlassCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text("Code read", color = Ie.text, style = Ie.head)
                            Text("No ${sticker.name} is in range yet. The instant it appears pairs with this sticker, so switch it on and stand close to it.",
                                color = Ie.dim, style = Ie.small)
                            Spacer(Modifier.height(12.dp))
                            SoftButton("Cancel") { wanted = null }
                        }
                    }
                }
                SectionTitle("Found nearby") {
                    Text(if (nearby.isEmpty()) "searching" else "${nearby.size}", color = Ie.dim, style = Ie.small)
                }
                // The range 0..1 is inclusive, so two placeholder cards show while the list is
                // empty.
                if (nearby.isEmpty()) for (i in 0..1) SearchingCard(i)
                nearby.forEachIndexed { i, n ->
                    val model = n.model
                    val inHome = n.idTail in known
                    GlassCard(Modifier.fillMaxWidth().enter(i), onClick = {
                        val c = codeForNext
                        when {
                            // A code kept from a nameless sticker wins over everything else, even
                            // for open devices.
                            c != null -> pairWith(n, c)
                            // Open devices pair with no code typed. All others first ask for a
                            // code in the dialog.
                            n.open -> pairWith(n, null)
                            else -> chosen = n
                        }
                    }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // When the advert gives no model, the advertised name is shown.
                                Text(model ?: n.name, color = Ie.text, style = Ie.head)
                                Text(if (inHome) "already in your home" else signal(n.rssi),
                                    color = Ie.dim, style = Ie.small)
                            }
                            SignalBars(n.rssi)
                        }
                    }
                }
                // Tips for when nothing shows up
                SectionTitle("Device not showing?")
                GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
                    HelpRow(Ico.bluetooth, "Put it in pairing mode",
                        "Hold its button 5 s, or switch it off and on 3 times, then add it within 10 minutes.")
                    HelpRow(Ico.qr, "Use the sticker",
                        "Scan the QR on the sticker or type the 8-digit code printed on it.")
                    HelpRow(Ico.wifi, "Stay close",
                        "Keep your phone near the device while it is being looked for.")
                }

                // The product families that can be added.
                SectionTitle("IoT Electronics devices")
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Family(ArtKind.STAIR, "Stair controller", "SLC-D24 · SLC-A24 · SLC-P24")
                    Family(ArtKind.DIMMER, "24-channel dimmer", "DMC-24")
                    Family(ArtKind.RELAY, "24-channel relay", "RLC-24")
                    Family(ArtKind.DISPLAY, "Knob display", "KDC-1")
                }
            }
        }
    }

    chosen?.let { n ->
        var code by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf<String?>(null) }
        AlertDialog(onDismissRequest = { chosen = null }, containerColor = Ie.cardHi,
            confirmButton = { TextButton(onClick = { pairWith(n, code.ifBlank { null }) }) { Text("Add device", color = Ie.green) } },
            dismissButton = { TextButton(onClick = { chosen = null }) { Text("Cancel", color = Ie.dim) } },
            title = { Text("8-digit code", color = Ie.text, style = Ie.head) },
            text = {
                Column {
                    Text(when {
                        n.flags == null -> "Scan the QR on the device's sticker, or type the 8-digit code printed on it."
                        n.idTail in known -> "Scan the QR on its sticker or type its 8-digit code. " +
                            "Or put it in pairing mode again (hold its button 5 s, or switch it off and on 3 times) and add it within 10 minutes, no code needed."
                        else -> "This device's 10 minutes without a code are over. Scan the QR on its sticker or " +
                            "type the 8-digit code printed on it, or switch the device off and on again and add it " +
                            "within 10 minutes."
                    } + " Leave the code empty for a bench unit that has not been through the factory tool.",
                        color = Ie.dim, style = Ie.small)
                    Spacer(Modifier.height(12.dp))
                    // scanning the sticker on the sheet closes the loop: code AND pairing
                    SoftButton("Scan the QR", icon = Ico.qr) {
                        wrong = null
                        StickerScanner.scan(context) { s, m ->
                            when {
                                s == null -> { wrong = m }
                                // A QR that names another device is refused. A QR with no name is
                                // taken as this device's code.
                                s.name != null && !s.name.equals(n.name, ignoreCase = true) ->
                                    { wrong = "That QR is for ${s.name}, and this device is ${n.name}." }
                                else -> pairWith(n, s.code)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    FocusedField("", { code = asciiDigits(it) }, "Code", 16, KeyboardType.NumberPassword)
                    wrong?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Ie.amber, style = Ie.small)
                    }
                }
            })
    }
}

/** Pairs [n] with [code], unless the home is full; the pending sticker, code and dialog are dropped. */
internal fun pairWith(
    context: Context, onStart: () -> Unit, wantedS: MutableState<Sticker?>, codeForNextS: MutableState<String?>,
    chosenS: MutableState<Pairing.Nearby?>, scanNoteS: MutableState<Pair<String, Boolean>?>, n: Pairing.Nearby, code: String
) {
    var wanted by wantedS; var codeForNext by codeForNextS; var chosen by chosenS; var scanNote by scanNoteS
    // These are cleared before the limit check, so even a refused device drops the pending
    // sticker and closes the dialog. Clearing wanted stops the effect below from pairing again
    // on the next scan update.
    wanted = null; codeForNext = null; chosen = null
    // a non-null answer is the reason this device cannot be added
    Limits.newDevice(HomeStore.data.value, n.name.takeLast(6).lowercase())?.let {
        scanNote = it to false; return
    }
    // open devices take the all-zero code first; flagged ones get it as the second code
    if (n.open) Pairing.connect(context, n, "00000000", code)
    else Pairing.connect(context, n, code, if (n.flags != null) "00000000" else null)
    onStart()
}

/** Scans a sticker: pairs the device it names when in range, else waits for it or keeps its code. */
internal fun scanSticker(
    context: Context, scanNoteS: MutableState<Pair<String, Boolean>?>, onStart: () -> Unit, wantedS: MutableState<Sticker?>,
    codeForNextS: MutableState<String?>, chosenS: MutableState<Pairing.Nearby?>
) {
    var wanted by wantedS; var codeForNext by codeForNextS; var scanNote by scanNoteS
    fun pairWith(n: Pairing.Nearby, code: String) = pairWith(context, onStart, wantedS, codeForNextS, chosenS, scanNoteS, n, code)
    StickerScanner.scan(context) { s, m ->
        scanNote = m?.let { it to false }
        if (s == null) return@scan
        // This reads the list as it is when the scan returns, not as it was when the scan
        // started. Names are compared without case.
        val hit = s.name?.let { name -> Pairing.nearby.value.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        when {
            // A device already in range pairs at once. A named device not yet in range is kept
            // in wanted for the effect below. A sticker with no name keeps only its code.
            hit != null    -> pairWith(hit, s.code)
            s.name != null -> { wanted = s }   // QR: wait for this exact one
            // no device name on it: keep the code for the row tapped next
            else           -> { codeForNext = s.code; scanNote = "Code read. Now tap your device in the list." to true }
        }
    }
}

// Keeps only the digits, written as ASCII '0'..'9' whatever script they came in.
internal fun asciiDigits(s: String) = buildString {
    // Character.digit gives -1 for anything that is not a decimal digit, and those characters are
    // dropped. For example "١٢-3a" becomes "123".
    for (c in s) Character.digit(c, 10).takeIf { it >= 0 }?.let { append('0' + it) }
}

/** Placeholder row that shimmers while nothing has been found yet. */
@Composable
private fun SearchingCard(i: Int) {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val a by transition.animateFloat(
        initialValue = 0.05f, targetValue = 0.13f,
        animationSpec = infiniteRepeatable(tween(900, delayMillis = i * 250), RepeatMode.Reverse),
        label = "a",
    )
    val well = Ie.text
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(46.dp).clip(RoundedCornerShape(15.dp)).background(well.copy(alpha = a)))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Box(Modifier.width(110.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(well.copy(alpha = a)))
                Spacer(Modifier.height(8.dp))
                // The second line is drawn at 80 % of the current alpha, so it stays a little
                // fainter than the first.
                Box(Modifier.width(170.dp).height(10.dp).clip(RoundedCornerShape(5.dp))
                    .background(well.copy(alpha = 0.8f * a)))
            }
        }
    }
}

/** One product family: its picture, name and model numbers. */
@Composable
private fun Family(art: ArtKind, name: String, models: String) {
    GlassCard(Modifier.width(196.dp), padding = 0.dp) {
        Box(Modifier.fillMaxWidth().height(104.dp).padding(6.dp).clip(RoundedCornerShape(18.dp))) {
            ProductPicture(art, Modifier.fillMaxWidth().height(104.dp))
        }
        Column(Modifier.padding(start = 14.dp, top = 4.dp, end = 12.dp, bottom = 14.dp)) {
            Text(name, color = Ie.text, style = Ie.head)
            // With minLines 2, every family card has the same height whether its model list takes
            // one line or two.
            Text(models, color = Ie.dim, style = Ie.small, maxLines = 2, minLines = 2)
        }
    }
}

/** An icon bubble beside a short title and its explanation. */
@Composable
internal fun HelpRow(icon: ImageVector, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBubble(icon, Ie.violet, Ie.violet.copy(alpha = 0.13f), 36.dp, 12.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Ie.text, style = Ie.head.copy(fontSize = 14.sp))
            Text(body, color = Ie.dim, style = Ie.small)
        }
    }
}

/** Signal strength as four ascending bars, full when strong. */
@Composable
private fun SignalBars(rssi: Int) {
    // These are strict too. -60 gives 3 bars, -65 gives 3, -70 gives 2, and -80 or below gives 1.
    val lit = when {
        rssi > -60 -> 4; rssi > -70 -> 3; rssi > -80 -> 2; else -> 1
    }
    val on = Ie.green; val off = Ie.line
    Canvas(Modifier.size(16.dp, 12.dp)) {
        // Each bar gets a quarter of the width, keeps 1 px free on each side, and stands on the
        // bottom edge. Heights are 25 %, 50 %, 75 % and 100 %. For a 48 px wide canvas: step 12,
        // bars 10 px wide, starting at x = 1, 13, 25, 37.
        val step = size.width / 4
        for (i in 0 until 4) {
            val h = size.height * (i + 1) / 4
            drawRoundRect(if (i < lit) on else off,
                topLeft = Offset(i * step + 1, size.height - h),
                size = Size(step - 2, h),
                cornerRadius = CornerRadius(2f))
        }
    }
}
