package com.mivovo.ie.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Presence trigger: a periodic background job that re-arms presence monitoring and runs one check. */
class PresenceWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Reports success whenever arm and check return, so WorkManager requests no retry.
     */
    override suspend fun doWork(): Result { Presence.arm(applicationContext); Presence.check(applicationContext,
            false); return Result.success() }
}
