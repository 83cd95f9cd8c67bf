/*
 * Function object that logs any throwable it receives as a warning.
 */
package com.mivovo.ie.core

import android.util.Log

internal object DeviceHubStopLogger : (Throwable) -> Unit {
	override fun invoke(it: Throwable) {
		Log.w("ie-net", "device hub stopped: $it")
	}
}
