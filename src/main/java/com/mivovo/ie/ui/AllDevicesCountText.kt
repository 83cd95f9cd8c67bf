/*
 * Composable that shows how many saved devices the list holds, in faint small text; an empty list
 * shows "0".
 */
package com.mivovo.ie.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.mivovo.ie.core.SavedDevice

internal class AllDevicesCountText(private val list: List<SavedDevice>) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        Text(text = list.size.toString(), color = Ie.faint, style = Ie.small)
    }
}
