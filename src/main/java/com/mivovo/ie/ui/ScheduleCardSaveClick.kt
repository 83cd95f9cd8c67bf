package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Rule
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Saves the device's rules in the background and reports the result in [e]. */
internal class ScheduleCardSaveClick(
    private val scope: CoroutineScope,
    private val d: SavedDevice,
    private val mine: List<Rule>,
    private val e: MutableState<String?>,
) : () -> Unit {
    /**
     * Returns at once: the save runs in scope and its result reaches e later, so the click never
     * waits on it.
     */
    override fun invoke() {
        scope.launch { saveScheduleRules(d, mine, e) }
    }
}
