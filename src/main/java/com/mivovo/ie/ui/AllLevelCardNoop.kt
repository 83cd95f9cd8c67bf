package com.mivovo.ie.ui

// Callback that ignores both arguments.
internal object AllLevelCardNoop : (String, String) -> Unit {
    /**
     * Stateless single instance, so every caller can share the same object.
     */
    override fun invoke(key: String, value: String) {}
}
