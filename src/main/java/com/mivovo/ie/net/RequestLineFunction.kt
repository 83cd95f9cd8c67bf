/*
 * Takes a line and returns a function of seq that builds BleFrames.request.
 */
package com.mivovo.ie.net

internal val RequestLineFunction = { line: String -> { seq: Int -> BleFrames.request(seq, line) } }
