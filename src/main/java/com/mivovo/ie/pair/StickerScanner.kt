/*
 * Wraps the Play services code scanner for QR codes and reports each scan through a single
 * callback as a value and a user-facing message. Both scan functions build a fresh client, start
 * the scan and map its outcome onto that callback. A cancelled scan passes two nulls, which
 * callers can tell apart from an error. On failure the scan functions call prepare to request the
 * scanner module, so a later attempt may start. scan also parses the raw text into a Sticker.
 */
package com.mivovo.ie.pair

import android.content.Context
import android.util.Log
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Scans a pairing sticker's QR with Google Play services' code scanner,
 * which brings its own scanner UI. Where the scanner cannot start, the
 * scan calls back with a message asking for the typed code instead.
 */
object StickerScanner {
    /**
     * A new QR-only client with auto-zoom is built on every call, and none is kept between scans.
     */
    private fun client(ctx: Context): GmsBarcodeScanner = GmsBarcodeScanning.getClient(
        ctx,
        GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).enableAutoZoom().build(),
    )

    /**
     * Asks Google Play services to fetch the scanner module ahead of
     * time, without opening the UI.
     */
    fun prepare(ctx: Context) {
        // runCatching absorbs anything thrown while building the request, so prepare never throws
        // to its caller; later install failures are only logged.
        runCatching {
            ModuleInstall.getClient(ctx)
                .installModules(ModuleInstallRequest.newBuilder().addApi(client(ctx)).build())
                .addOnFailureListener { Log.w("ie-pair", "QR scanner module not installed yet", it) }
        }
    }

    fun scanText(ctx: Context, done: (raw: String?, error: String?) -> Unit) {
        client(ctx).startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue
                // A QR with no raw value reports an error, with a null value beside it.
                done(raw, if (raw == null) "That QR holds nothing this app can read." else null)
            }
            .addOnCanceledListener { done(null, null) }
            .addOnFailureListener { e ->
                prepare(ctx)
                done(null, "The QR scanner could not start (${e.message ?: "Google Play services"}). Type the code instead.")
            }
    }

    fun scan(ctx: Context, done: (sticker: Sticker?, error: String?) -> Unit) {
        client(ctx).startScan()
            .addOnSuccessListener { barcode ->
                val sticker = barcode.rawValue?.let { Sticker.parse(it) }
                done(
                    sticker,
                    if (sticker == null) {
                        "That QR is not an ie pairing sticker. Scan the one on the device, or type the 8-digit code printed on it."
                    } else null,
                )
            }
            .addOnCanceledListener { done(null, null) }
            .addOnFailureListener { e ->
                val firstUse = e.message?.contains("download", ignoreCase = true) == true
                prepare(ctx)
                done(
                    null,
                    if (firstUse) {
                        "The QR scanner is still being set up on this phone (it needs internet once). Try again in a minute, or type the 8-digit code printed on the sticker."
                    } else {
                        "The QR scanner could not start (${e.message ?: "Google Play services"}). Type the 8-digit code printed on the sticker instead."
                    },
                )
            }
    }
}
