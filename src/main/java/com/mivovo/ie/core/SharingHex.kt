/*
 * Formats one byte as two lowercase hex digits; for example, byte -1 gives ff.
 */
package com.mivovo.ie.core

val hexByte = { b: Byte ->
    java.lang.String.format("%02x", b)
}
