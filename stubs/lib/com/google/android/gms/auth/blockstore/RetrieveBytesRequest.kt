// Stand-in for Google Play services' Block Store RetrieveBytesRequest and RetrieveBytesResponse
// (see Blockstore.kt here): only the members the app calls.
package com.google.android.gms.auth.blockstore

class RetrieveBytesRequest private constructor(val keys: List<String>) {
    class Builder {
        private var keys: List<String> = emptyList()
        fun setKeys(keys: List<String>) = apply { this.keys = keys }
        fun build() = RetrieveBytesRequest(keys)
    }
}

class RetrieveBytesResponse internal constructor(val blockstoreDataMap: Map<String, BlockstoreData>) {
    class BlockstoreData internal constructor(val bytes: ByteArray, val key: String)
}
