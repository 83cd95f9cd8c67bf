package com.mivovo.ie.core

class Cloud {

    // ─── State ──────────────────────────────────────────────────────────────────

    // Sign-in and sync status.
    sealed interface State {
        /** Cloud features are not available. */
        data object Unavailable : State
        data class SignedOut(
            val restoredOffline: Boolean = false,
            val error: String? = null,
        ) : State
        data class VerifyEmail(val email: String, val note: String? = null) : State
        /**
         * Defaults give a fresh prompt, with no error shown and no check running.
         */
        data class NeedCode(val error: String? = null, val checking: Boolean = false) : State
        /**
         * The error sits beside the account details, so it can be reported while staying signed
         * in.
         */
        data class SignedIn(
            val email: String,
            val lastSync: Long,
            val pending: Boolean,
            val error: String? = null,
        ) : State
        data class Working(val what: String) : State
    }
}
