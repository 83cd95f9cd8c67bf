package com.mivovo.ie.core

// Sorts devices in front first (descending by inFront).
private object WifiGoneComparator : Comparator<SavedDevice> {
    /**
     * b is compared against a, so larger values come first.
     */
    override fun compare(a: SavedDevice, b: SavedDevice) = compareValues(DeviceHub.inFront(b.id), DeviceHub.inFront(a.id))
}
