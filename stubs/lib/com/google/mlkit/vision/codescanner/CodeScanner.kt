// Stand-in for ML Kit's code scanner (com.google.mlkit.vision.codescanner), which needs Google Play
// services and no registry serves. Only the members the app calls (pair/StickerScanner). There is
// no camera: a scan returns the text a run puts in GmsBarcodeScanning.text (null: the user backs
// out, and the scan is cancelled), through the real Task API.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

interface GmsBarcodeScanner : OptionalModuleApi {
    fun startScan(): Task<Barcode>
}

object GmsBarcodeScanning {
    /** What the next scans read, in place of a camera; null cancels them. */
    @Volatile @JvmStatic var text: String? = null

    @JvmStatic fun getClient(ctx: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = text?.let { Tasks.forResult(Barcode(it)) } ?: Tasks.forCanceled()
    }
}
