/*
 * Orders devices by name, ignoring case. Names that differ only in case compare as equal.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.SavedDevice

internal class AddActionSheetNameComparator : Comparator<SavedDevice> {
    override fun compare(a: SavedDevice, b: SavedDevice): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
