package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivovo.ie.core.Sharing

/**
 * The count phrase comes from plural(waiting, "device"), and reading share.value here recomposes
 * the banner on change.
 */
internal fun HomeScreenShareBanner(share: State<Sharing.State>): @Composable LazyGridItemScope.() -> Unit = { Banner("${plural(share.value.waiting, "device")} still waiting for your access: it comes from the owner's or an admin's phone the next time that phone is on this home's Wi-Fi.", Tone.Warm, Ico.wifi) }
