package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mivovo.ie.core.SavedDevice

/** Section header showing the title and the number of devices in it. */
@Composable
internal fun LazyGridItemScope.HomeScreenSectionContent(
    title: String,
    list: List<SavedDevice>,
) {
    // The trailing count is list.size, so an empty section still shows its title with 0.
    SectionTitle(title, right = { Text(list.size.toString(), style = Ie.small, color = Ie.faint) })
}
