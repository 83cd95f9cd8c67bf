/*
 * Clears the lost flag first, then calls the start-over callback that the caller supplied.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EnterCodeStartOver(private val onStartOver: () -> Unit, private val lost: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        enterCodeSetLost(lost, false)
        onStartOver()
    }
}
