/*
 * Wraps a BluetoothAsk so a lazy grid can render it as one item through BluetoothAskCard.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class BluetoothAskItem(private val ask: BluetoothAsk) {
        @Composable
        operator fun invoke(item: LazyGridItemScope) {
            BluetoothAskCard(ask)
        }
    }
