/*
 * Cleanup for a disposable effect: when disposed, it turns off keepScreenOn on the view it holds.
 */
package com.mivovo.ie.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepAwakeDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
