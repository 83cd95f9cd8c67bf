/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package com.mivovo.ie.core

internal val byteHex = { b: Byte -> "%02x".format(b) }
