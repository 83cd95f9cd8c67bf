/*
 * Maps a Displays.Shown entry to its name for display.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Displays

internal object DeviceHeroShownName : (Displays.Shown) -> CharSequence {
    override fun invoke(s: Displays.Shown): CharSequence = s.name
}
