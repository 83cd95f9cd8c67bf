package com.mivovo.ie.core

/** Caps on what a home can hold. */
object Limits {
    const val HOMES_PER_ACCOUNT = 20
    const val DEVICES_PER_HOME = 200
    const val DEVICES_PER_ROOM = 50
    const val SCENES_PER_HOME = 100
    const val ROOMS_PER_HOME = 20

    /** Rejection message for an add that must refuse, or null when it may proceed. A
     *  device already in the home with this [id] (or, for a six-character [id], one whose
     *  id ends in it) is an update, which stays allowed. */
    fun newDevice(h: HomeStore.Data, id: String? = null): String? {
        // A six-character id also matches as the suffix of a longer stored id, e.g. "abc123"
        // matches "dev-abc123". Such a match counts as an update, so it passes even at the cap.
        val dup = id != null && h.devices.any { it.id == id || (id.length == 6 && it.id.endsWith(id)) }
        if (!dup && h.devices.size >= DEVICES_PER_HOME)
            return "This home already has ${DEVICES_PER_HOME} devices, the most one home can have. " +
                    "Remove one to add another."
        return null
    }

    /** Rejection message for creating another room, or null. */
    fun newRoom(h: HomeStore.Data): String? =
            if (h.rooms.size >= ROOMS_PER_HOME)
                "A home can have up to $ROOMS_PER_HOME rooms. Delete one to add another."
            else null

    /** Rejection message for putting [deviceId] into [roomId], or null when it may go
     *  there. Clearing the room is always allowed, and the device itself is excluded
     *  from the count. */
    fun intoRoom(h: HomeStore.Data, deviceId: String, roomId: String?): String? {
        roomId ?: return null
        // The device is excluded, so one already in a full room can be saved there again: 49
        // others is below 50.
        val members = h.devices.count { it.roomId == roomId && it.id != deviceId }
        if (members >= DEVICES_PER_ROOM)
            return "A room can hold up to $DEVICES_PER_ROOM devices: this one is full."
        return null
    }

    /** True when [roomId] has no room for [deviceId]. [deviceId] is excluded so a
     *  device already standing in the room is not counted against it. */
    fun roomFull(h: HomeStore.Data, roomId: String, deviceId: String? = null): Boolean =
            h.devices.count { it.roomId == roomId && it.id != deviceId } >= DEVICES_PER_ROOM

    /** Where a new device lands: its [preferred] room when that has space, else the
     *  first room with space, else null. */
    fun roomWithSpace(h: HomeStore.Data, preferred: String?,
                      deviceId: String? = null): String? =
            preferred?.takeIf { !roomFull(h, it, deviceId) }
                    ?: h.rooms.firstOrNull { !roomFull(h, it.id, deviceId) }?.id

    /** Rejection message for saving a scene, or null when it can be saved. Replacing an
     *  existing scene is always allowed. */
    fun newScene(h: HomeStore.Data, sceneId: String?): String? =
            if (sceneId != null && h.scenes.any { it.id == sceneId }) null
            else if (h.scenes.size >= SCENES_PER_HOME) "A home can have up to $SCENES_PER_HOME scenes. " +
                    "Delete one to make another."
            else null
}
