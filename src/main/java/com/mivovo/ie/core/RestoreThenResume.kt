package com.mivovo.ie.core

// Restores a saved home if needed before resuming the cloud session.
internal suspend fun restoreThenResume() {
    Cloud.maybeRestore()
    // Runs only after maybeRestore returns; if it throws, resume is skipped.
    Cloud.resume()
}
