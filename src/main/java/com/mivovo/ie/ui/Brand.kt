package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

// Brand colours, taken from Ie.
object Brand {
    /**
     * Getters re-read Ie on every access instead of copying once.
     */
    val amber: Color   get() = Ie.amber
    val online: Color  get() = Ie.green
    val offline: Color get() = Ie.red
}
