/*
 * A disposable effect body that does nothing on entry and registers Pairing.leave() to run when
 * the effect is disposed.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.mivovo.ie.pair.Pairing

private object PairingDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { Pairing.leave() }
}
