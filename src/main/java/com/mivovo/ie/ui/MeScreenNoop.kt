package com.mivovo.ie.ui

// Callback that does nothing.
private object MeScreenNoop : Function0<Unit> {
    override fun invoke() {}
}
