package com.mivovo.ie.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.location.LocationManagerCompat
import com.mivovo.ie.net.Ble
import kotlinx.coroutines.delay

/**
 * A prompt asking the user to act over Bluetooth, with an action label
 * and callbacks for tapping the action or hiding the prompt.
 */
class BluetoothAsk(val text: String?, val action: String,
                   val onTap: () -> Unit, val onHide: () -> Unit)

/**
 * Walks the ContextWrapper chain, since LocalContext can be a wrapper around the Activity. Returns
 * null when no Activity is found, and onTap then falls back to the system prompt.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Is the Android master Location switch on? Android 11 and older need it for any Bluetooth search, so
 *  an off switch there means scans come back empty; from Android 12 on this is always true. Read straight
 *  from the system, so the card goes away the moment it's flipped. */
private fun Context.locationOn(): Boolean =
    if (Build.VERSION.SDK_INT >= 31) true else getSystemService(Context.LOCATION_SERVICE)
        ?.let { it as? LocationManager }?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

// Two things can be missing for Bluetooth: the permission (Nearby devices on 12+, location on 11 and
// older) and, on 11 and older, the Location switch itself; with it off, scans just come back empty.
// One step at a time, the permission first. Each step gets its own line and clears itself once fixed,
// until "Not now" is pressed.
@Composable
fun rememberBluetoothAsk(): BluetoothAsk {
    val ctx = LocalContext.current
    // There is no callback when the permission is granted in system settings, so this is only
    // refreshed by the prompt result and the polling below.
    val allowed = remember { mutableStateOf(Ble.permitted(ctx)) }
    var locOn by remember { mutableStateOf(ctx.locationOn()) }
    // Flips the first time the permission prompt has been shown. From then on, "still refused" can only
    // mean "don't ask again", and the app's settings page is the one place that can undo it.
    var asked by rememberSaveable { mutableStateOf(false) }
    // "Not now" — kept across rotation through save/restore.
    var hidden by rememberSaveable { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Re-reads the permissions rather than the result map. asked flips even when the user
        // grants or cancels.
        allowed.value = Ble.permitted(ctx)
        asked = true
    }
    // Re-checked every two seconds, but only while something is missing, so the card leaves once both
    // are there.
    LaunchedEffect(allowed.value, locOn) {
        // Keyed on both values, so the loop restarts on any change and stops once both are true.
        // Nothing polls after that.
        while (!allowed.value || !locOn) {
            delay(2000)
            allowed.value = Ble.permitted(ctx)
            locOn = ctx.locationOn()
        }
    }
    // Remembered so every returned BluetoothAsk carries the same lambda. The flag it sets survives
    // rotation.
    val dismiss = remember { { hidden = true } }
    // A null text makes BluetoothAskCard draw nothing. Only dismiss stays usable.
    if (hidden) return BluetoothAsk(null, "", {}, dismiss)
    return when {
        !allowed.value -> BluetoothAsk(
            text = if (Build.VERSION.SDK_INT >= 31) "Allow Nearby devices, so ie can control your devices over Bluetooth when the Wi-Fi is down."
            else "Allow location, so ie can control your devices over Bluetooth when the Wi-Fi is down. Android asks it for any Bluetooth search; ie never reads where you are.",
            // First ask uses the system prompt; once refused where possible, the prompt cannot appear
            // again, so open the app's settings page instead.
            action = "Allow",
            onTap = {
                val activity = ctx.findActivity()
                if (asked && activity != null &&
                    Ble.permissions().all { !activity.shouldShowRequestPermissionRationale(it) }
                ) {
                    // Opened as a new task because ctx may not be an Activity. The "package" URI
                    // with this package name leads to this app's own details page.
                    ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else pick.launch(Ble.permissions())
            },
            onHide = dismiss,
        )
        // Only reached once the permission is granted, so the permission step always comes first.
        !locOn -> BluetoothAsk(
            text = "Turn on Location, so ie can find your devices over Bluetooth when the Wi-Fi is down (Android 11 and older need it for any Bluetooth search).",
            action = "Open settings",
            // The system's master switch — unreachable from the app's own settings page.
            onTap = { ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            onHide = dismiss,
        )
        else -> BluetoothAsk(null, "", {}, dismiss)
    }
}

@Composable
fun BluetoothAskCard(a: BluetoothAsk) {
    // Null text means there is nothing to ask, so no card is drawn.
    val text = a.text ?: return
    GlassCard(Modifier.fillMaxWidth(), onClick = a.onTap) {
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.Top) {
            androidx.compose.material3.Icon(Ico.bluetooth, null, tint = Ie.cyan, modifier = androidx.compose.ui.Modifier.size(18.dp))
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(10.dp))
            androidx.compose.material3.Text(text, color = Ie.text, style = Ie.text15)
        }
        androidx.compose.foundation.layout.Row(
            androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(a.action, color = Ie.cyan, style = Ie.small, modifier = androidx.compose.ui.Modifier.weight(1f))
            // Has its own click inside the card's, so this tap hides the card instead of running onTap.
            androidx.compose.material3.Text("Not now", color = Ie.faint, style = Ie.small,
                modifier = androidx.compose.ui.Modifier.clickable(onClick = a.onHide).padding(4.dp))
        }
    }
}
