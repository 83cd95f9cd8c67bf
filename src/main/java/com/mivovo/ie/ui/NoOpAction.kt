package com.mivovo.ie.ui

/** No-op action used by AccountField. */
private object NoOpAction : () -> Unit {
    /**
     * Empty body, so invoking it leaves every state unchanged.
     */
    override fun invoke() {}
}
