package com.mivovo.ie.ui

import kotlin.math.exp

/** Per-LED eased brightness (0..1): fast rise, slow decay; snaps to 0 below threshold. */
private class Glow(n: Int) {
    val v = FloatArray(n)

    /** Steps levels toward target mask; a lit [edge] LED targets [frac] (clamped to 0.05..1). */
    fun step(mask: Int, count: Int, dt: Float, edge: Int = -1, frac: Float = 0f): Boolean {
        var anyLit = false
        for (i in v.indices) {
            // Bits at or above count are ignored.
            var target = if (i < count && ((mask shr i) and 1) == 1) 1f else 0f
            if (edge >= 0 && i == edge && target > 0f) target = frac.coerceIn(0.05f, 1f)
            val tau = if (target > v[i]) 0.055f else 0.19f
            // This update does not depend on frame rate: with dt = 0.016 and a rise tau of 0.055,
            // each step closes about 25% of the gap.
            v[i] += (target - v[i]) * (1f - exp(-dt / tau))
            // Snapping to zero lets step return false once everything has faded.
            if (v[i] > 0.004f) anyLit = true else v[i] = 0f
        }
        return anyLit
    }
}
