package com.mivovo.ie.core

// Starts listening to the cloud once sign in has finished.
internal suspend fun listenAfterSignIn() {
    // Suspends as long as Cloud.listen does; its exceptions reach the caller.
    Cloud.listen()
}
