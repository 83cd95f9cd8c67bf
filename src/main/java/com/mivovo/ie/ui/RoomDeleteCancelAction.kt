/*
 * Clears the deleting state to null without touching HomeStore, unlike DeleteRoomAction.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class RoomDeleteCancelAction(private val deleting: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
