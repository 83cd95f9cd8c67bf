/*
 * Moves the device with this id into the given room through HomeStore and shows whatever message
 * moveDevice returns in msg.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Room

internal class MoveToRoomAction(
    private val id: String,
    private val room: Room,
    private val msg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        msg.value = HomeStore.moveDevice(id, room.id)
    }
}
