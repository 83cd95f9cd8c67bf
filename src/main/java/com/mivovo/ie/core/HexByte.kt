package com.mivovo.ie.core

/**
 * Two lowercase digits per byte, zero-padded: -1 gives "ff", 10 gives "0a".
 */
private val hexByte = { b: Byte -> "%02x".format(b) }
