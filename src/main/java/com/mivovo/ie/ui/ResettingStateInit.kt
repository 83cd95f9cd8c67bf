/*
 * Creates a new Compose state for the resetting flag, each starting false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ResettingStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
