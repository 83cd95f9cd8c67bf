/*
 * Checks the device's reply to the info read, then moves pairing on or stops it. Both callbacks
 * first cancel Pairing.linkJob so the pending timeout cannot fire as well. A reply that passes the
 * key and id checks is stored as Pairing.info and starts the Wi-Fi scan. A failed read retries
 * once with Pairing.otherPop, and otherwise fails with a message chosen by the device flags.
 */
package com.mivovo.ie.pair

import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.listeners.ResponseListener
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Handles the device's answer to the info read. */
internal class PairingReadInfoListener : ResponseListener {

    override fun onSuccess(returnData: ByteArray?) {
        Pairing.linkJob?.cancel() // the device answered: stop the pending timeout
        // Null data becomes an empty string, which JSONObject rejects, so info is null and the
        // identify error follows.
        val text = String(returnData ?: byteArrayOf(), Charsets.UTF_8)
        val info = runCatching { JSONObject(text) }.getOrNull()
        val hexCheck = info?.optString("key") ?: ""
        val expected = Pairing.target?.idTail ?: ""
        // The key must be 64 lowercase hex characters, and the id must end
        // with the tail seen in the advert.
        if (info == null || hexCheck.length != 64 ||
            hexCheck.any { it !in '0'..'9' && it !in 'a'..'f' }
        ) {
            Pairing.fail("This device did not identify itself. Is it running ie firmware?")
            return
        }
        // An empty expected tail skips this check; otherwise an id ending "A1B2" still matches the
        // tail "a1b2".
        if (expected.isNotEmpty() && !info.optString("id").endsWith(expected, ignoreCase = true)) {
            Pairing.fail("This is not the device that was tapped. Scan the QR on the device's own sticker instead.")
            return
        }
        Pairing.info = Pairing.Info(
            info.optString("id"),
            info.optString("model"),
            info.optString("kind"),
            info.optString("name"),
            info.optString("fw"),
            hexCheck,
        )
        // scanWifi is a suspend call, so it is launched in Pairing.scope rather than run inside
        // this callback.
        Pairing.scope.launch { Pairing.scanWifi() }
    }

    override fun onFailure(e: Exception?) {
        Pairing.linkJob?.cancel() // the read failed: stop the pending timeout
        val legacyFlag = Pairing.otherPop
        val tappedId = Pairing.target
        val ctxSaved = Pairing.lastCtx
        // otherPop is cleared before the retry, so a second failure falls through to fail.
        if (legacyFlag != null && tappedId != null && ctxSaved != null) {
            // Retry once with the other proof-of-possession.
            Pairing.otherPop = null
            Pairing.quietUntil = System.currentTimeMillis() + 2500
            Pairing._step.value = Pairing.Step.Connecting
            // Close the current connection before retrying.
            runCatching { Pairing.device?.disconnectDevice() }
            Pairing.device = null
            Handler(Looper.getMainLooper())
                .postDelayed({ Pairing.connect(ctxSaved, tappedId, legacyFlag) }, 700)
            return
        }
        // Only bit 0 of flags counts: flags 3 gives 3 and 1 = 1 and the expired-window message,
        // while flags 2 gives the code-mismatch message.
        val v2Device = Pairing.usedOpen && tappedId?.flags != null && (tappedId.flags!! and 1) == 1
        Pairing.fail(
            if (v2Device)
                "This device now needs its code: its 10 minutes without one are over. " +
                    "Scan the QR on its sticker, or switch it off and on again and add it within 10 minutes."
            else
                "The pairing code did not match. Scan the QR on this device's sticker, " +
                    "or type the 8-digit code printed on it, and try again.",
        )
    }
}
