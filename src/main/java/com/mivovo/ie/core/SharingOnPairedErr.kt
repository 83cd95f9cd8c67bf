package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

/** Builds the "add" error entry carrying the wrapped key. */
fun addKeyError(acc: String, key: ByteArray) = { n: String, k: String ->
    "add:" + acc + ":" + Ie1.wrap(k, n, key) + ":2:0"
}
