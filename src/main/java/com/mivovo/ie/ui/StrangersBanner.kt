/*
 * Shows a banner counting the ie devices on this Wi-Fi that are paired with another phone.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mivovo.ie.net.Ie1
import kotlin.Pair

internal class StrangersBanner(
            private val strangers: androidx.compose.runtime.State<Map<String, Pair<Ie1.Beacon, Long>>>
        ) {
            @Composable
            operator fun invoke(item: LazyGridItemScope) {
                // The verb follows the count: one device reads "is", two or more read "are", and
                // zero also reads "is".
                Banner("${plural(strangers.value.size, "ie device")} on this Wi-Fi ${if (strangers.value.size > 1) "are" else "is"} paired with another phone. Add it from + to control it here.", icon = Ico.wifi)
            }
        }
