/*
 * Shows a local error from errState first; otherwise the live error, or empty text when both are
 * null.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Live

@Composable
internal fun AnimatedVisibilityScope.DeviceScreenErrorBanner(live: Live, errState: MutableState<String?>) {
    Banner(errState.value ?: live.error.orEmpty(), Tone.Bad)
}
