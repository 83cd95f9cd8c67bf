/*
 * Saves rules for id with the current place; save's result overwrites err, so null clears earlier
 * text.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceSchedules
import com.mivovo.ie.core.Rule

internal suspend fun saveSchedules(
    id: String,
    list: List<Rule>,
    place: MutableState<Pair<Double, Double>?>,
    err: MutableState<String?>,
) {
    err.value = DeviceSchedules.save(id, list, place.value)
}
