/*
 * Eases a float position toward an integer target and derives a walking cycle from that motion.
 * Each step call smooths pos, estimates speed from the distance moved, turns speed into cadence,
 * stance fraction and stride length, then advances phase, while amp and vis ease toward a
 * speed-based intensity and full visibility. A negative target fades everything out instead.
 */
package com.mivovo.ie.ui

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max

/**
 * Smoothed walking animation state that follows an integer target position.
 */
private class Gait {
    var pos = 0f
        private set
    private var speed = 0f

    var phase = 0f; private set    // cycle 0..1
    var amp = 0f; private set      // per-step intensity 0..1
    var vis = 0f; private set      // visibility 0..1
    var duty = 0.62f; private set  // adaptive stance fraction
    var sHalfT = 0.26f
    var treadPerH = 0.40f

    fun step(target: Int, dt: Float): Boolean {
        if (target < 0) { // no target: fade out
            speed = 0f
            amp += (0f - amp) * (1f - exp(-dt / 0.18f))
            vis += (0f - vis) * (1f - exp(-dt / 0.13f))
            if (vis < 0.004f) { vis = 0f; amp = 0f }
            return vis > 0f
        }
        // Hidden or large jump: snap to the target
        if (vis <= 0f || abs(target - pos) > 6) {
            pos = target.toFloat(); speed = 0f; amp = 0f
            phase = 0.12f
        }
        val prev = pos
        // Each 1 - exp(-dt/τ) factor keeps the easing independent of frame rate: with dt = 0.085,
        // pos covers about 63% of the remaining gap.
        pos += ((target.toFloat()) - prev) * (1f - exp(-dt / 0.085f))
        val inst = if (dt > 0f) abs(pos - prev) / dt else 0f
        speed += (inst - speed) * (1f - exp(-dt / 0.13f))

        val cadence = (0.55f + speed * 0.30f * treadPerH).coerceIn(0.85f, 1.90f)
        val beatT = max(speed / cadence, 1e-4f)

        // Stance fraction, clamped
        duty = ((2f * sHalfT) / beatT).coerceIn(0.22f, 0.62f)

        val strideLen = 2f * sHalfT / duty
        // The phase advance is capped at three cycles per second, then wrapped into 0..1 by
        // subtracting its floor.
        phase = (phase + minOf(abs(pos - prev) / strideLen, dt * 3f)).let { it - floor(it) }

        amp += ((speed / 1.6f).coerceIn(0f, 1f) - amp) * (1f - exp(-dt / 0.09f))
        vis += (1f - vis) * (1f - exp(-dt / 0.07f))

        return abs(target - pos) > 0.004f || amp > 0.01f || vis < 0.999f
    }
}
