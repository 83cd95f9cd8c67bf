/*
 * Shows the count of nearby devices read from shared state.
 */
package com.mivovo.ie.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.mivovo.ie.pair.Pairing.Nearby

@Composable fun NearbyCount(nearby: State<List<Nearby>>) {
    // An empty list draws nothing, so a zero count never appears.
    if (nearby.value.isNotEmpty()) Text("${nearby.value.size}", color = Ie.cyan, style = Ie.head)
}
