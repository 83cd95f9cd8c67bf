package com.mivovo.ie.ui

/** No-op default callback for EmptyState. */
internal object EmptyStateNoOp : () -> Unit {
    /**
     * One shared instance, so the default callback never changes identity.
     */
    override fun invoke() {}
}
