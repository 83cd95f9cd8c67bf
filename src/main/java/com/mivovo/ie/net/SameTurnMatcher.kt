package com.mivovo.ie.net

import kotlinx.coroutines.CompletableDeferred

// Matches the queued entry holding this exact turn (reference equality).
private fun SameTurnMatcher(turn: CompletableDeferred<Unit>) =
    { it: Pair<Boolean, CompletableDeferred<Unit>> -> it.second === turn }
