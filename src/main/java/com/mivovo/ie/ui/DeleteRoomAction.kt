/*
 * Deletes the room with id via HomeStore, then nulls deleting.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.HomeStore

internal class DeleteRoomAction(private val id: String, private val deleting: MutableState<String?>) :
    () -> Unit {
    override fun invoke() {
        HomeStore.deleteRoom(id)
        // Runs only if deleteRoom returns normally.
        deleting.value = null
    }
}
