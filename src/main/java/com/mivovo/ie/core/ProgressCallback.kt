package com.mivovo.ie.core

import com.mivovo.ie.core.Updates.Job
import kotlin.jvm.internal.Ref

/**
 * toInt truncates, so 0.504 and 0.509 both give 50 and only the first publishes.
 */
internal fun progressCallback(last: Ref.IntRef, id: String, make: (Float) -> Job): (Float) -> Unit = {
    // Publish only when the whole percentage changes.
    val pct = (it * 100).toInt()
    if (pct != last.element) { last.element = pct; Updates.set(id, make(it)) }
}
