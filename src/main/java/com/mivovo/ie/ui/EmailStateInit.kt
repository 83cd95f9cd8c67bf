/*
 * Creates a new Compose state for the email text, each starting empty.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EmailStateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
