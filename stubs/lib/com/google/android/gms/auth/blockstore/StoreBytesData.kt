// Stand-in for Google Play services' Block Store StoreBytesData (see Blockstore.kt here): only the
// members the app calls.
package com.google.android.gms.auth.blockstore

class StoreBytesData private constructor(val bytes: ByteArray, val key: String, val shouldBackupToCloud: Boolean) {
    class Builder {
        private var bytes = ByteArray(0)
        private var key = "com.google.android.gms.auth.blockstore.DEFAULT_BYTES_DATA_KEY"
        private var backup = false
        fun setBytes(bytes: ByteArray) = apply { this.bytes = bytes }
        fun setKey(key: String) = apply { this.key = key }
        fun setShouldBackupToCloud(shouldBackupToCloud: Boolean) = apply { backup = shouldBackupToCloud }
        fun build() = StoreBytesData(bytes, key, backup)
    }
}
