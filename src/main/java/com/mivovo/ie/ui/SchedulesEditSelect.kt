/*
 * Callback that stores index [i] as the item currently being edited.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SchedulesEditSelect(private val i: Int, private val editing: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        editing.value = i
    }
}
