/*
 * Builds a callback that stores each new text in name.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun NameChangedAction(name: MutableState<String>) : (String) -> Unit {
    return {
        v:String->
        name.value = v
    }
}
