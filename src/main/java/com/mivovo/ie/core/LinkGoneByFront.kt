package com.mivovo.ie.core

// Orders devices shown in front before the others (descending by inFront).
internal class LinkGoneByFront : Comparator<SavedDevice> {
    /**
     * Swapping a and b reverses the natural order; ties return zero.
     */
    override fun compare(a: SavedDevice, b: SavedDevice): Int =
        compareValues(DeviceHub.inFront(b.id), DeviceHub.inFront(a.id))
}
