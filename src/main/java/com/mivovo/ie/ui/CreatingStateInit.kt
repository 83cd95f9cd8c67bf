/*
 * Creates a new Compose state for the creating flag, each starting false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CreatingStateInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
