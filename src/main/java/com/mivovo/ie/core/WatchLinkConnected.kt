package com.mivovo.ie.core

// Follows the live link's connection state for as long as the app runs.
internal suspend fun watchLinkConnected() {
    // Suspends while collecting; each emitted connection value goes to HomeStateCollector.emit.
    LiveLink.connected.collect(HomeStateCollector)
}
