package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.pushLocked
import com.mivovo.ie.core.Cloud.signedIn

// On sign-out, push once more while still signed in; any failure is captured in the Result.
suspend fun signOutPush(): Result<Unit> = runCatching { if (signedIn()) pushLocked(false) }
