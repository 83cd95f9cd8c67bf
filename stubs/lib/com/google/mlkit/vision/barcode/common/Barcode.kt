// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common), which needs Google Play
// services and no registry serves. Only the members the app calls (pair/StickerScanner).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
