/*
 * Closes the licensing state by setting its flag to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun CancelLicensingAction(licensing: MutableState<Boolean>) {
    licensing.value = false
}
