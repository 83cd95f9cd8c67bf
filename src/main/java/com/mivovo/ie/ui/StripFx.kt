/*
 * Renders animated strip effects into an IntArray of 0xRRGGBB colours: render selects an effect by
 * number and fills the first count entries from the effect time, the wall-clock time and two user
 * colours. Integer helpers (sin8, triwave8, ease, noise, hsv, fromPalette, hash8) turn time and
 * light index into 0..255 waves, repeatable randomness and colours. add, brighter, blob and aaDot
 * then layer light onto the array. Several effects dim what the array already holds, and the fire
 * effects keep heat cells in a map keyed by the output array, so those only animate when the
 * caller passes the same array every frame. The lists above render describe each effect number:
 * its name, its hint, the controls it uses and its category.
 */
package com.mivovo.ie.ui

import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Strip effects drawn into an array of RGB colours, so the app can show a moving
 * preview of each effect on screen.
 */
object StripFx {

    /**
     * Bit flags for the what argument of uses. They can be or-ed together to ask about several
     * controls in one call, for example A or B is 3.
     */
    const val SPD = 4
    const val DUR = 8
    const val A = 1
    const val B = 2

    /**
     * Display names indexed by effect number, in the same order as the branches of render. HINTS,
     * USES and CAT are indexed the same way, so an effect added to render needs an entry in each
     * list at the same position.
     */
    val NAMES = listOf(
        "Colour", "Two-tone", "Soft pulse",
        "Colour blend", "Hue drift", "Spectrum", "Tide", "Candlelight", "Embers", "Deep sea", "Northern lights",
        "Night sky", "Marquee", "Shooting star", "Lighthouse", "Glitter", "Sunrise", "Sunset", "Fireplace", "Comet",
        "Twinkle", "Rainbow waves", "Ripple", "Colour wipe", "Lava lamp", "Heartbeat", "Meteor shower", "Plasma",
        "Fireflies", "Confetti", "Rainbow run", "Theatre chase", "Rainbow theatre", "Scanner", "Twin scanner",
        "Bouncing balls", "Juggle", "Beat pulses", "Sinelon", "Colour waves", "Pacifica", "Bonfire", "Blue fire",
        "Matrix rain", "Raindrops", "Snowfall", "Police", "Strobe", "Rainbow blocks", "Gradient flow",
        "Rainbow breathe", "Running lights", "Chaser", "Sparkle", "Dissolve", "Halloween", "Christmas",
        "Diwali lights", "Holi colours", "Tiranga", "Fireworks", "Bubbles", "Ocean waves", "Kaleidoscope",
        "Centre burst", "Converge", "Stacker", "Fill and drain", "Popcorn", "Moire", "Checkers", "Rainbow comet",
        "Ocean plasma", "Party", "Forest", "Lava flow", "Clouds", "Sunset sky", "Aurora waves", "Disco",
        "Spectrum bars", "VU meter", "Ping pong", "Pendulum wave", "Double helix", "Zipper", "Thunderstorm",
        "Candy cane", "Rainbow sparkle", "Fairy lights", "Galaxy", "Neon sign", "Traffic", "Train", "Rainbow wipe",
        "Colour steps", "Wave of light", "Glow worms", "Alternate", "Mosaic", "Centre bloom", "Curtain",
        "Edge to edge", "Meet in the middle", "Supernova", "Collision", "Gravity drops", "Spring", "Accelerator",
        "Shockwave", "Fountain", "Lightning bolt", "Centre breath", "Ping-pong fill", "Standing wave", "Laser scan",
        "Heart from centre", "Bloom chain", "Implosion", "Grand finale"
    )
    /**
     * One-line descriptions, indexed by effect number like NAMES.
     */
    val HINTS = listOf(
        "One steady colour",
        "Your two colours blended along the strip", "One colour breathing slowly",
        "Easing from one colour to the other", "Every hue in turn, very slowly", "A rainbow laid along the strip",
        "Your two colours rolling in long waves", "Your colour flickering like flames", "A bed of glowing embers",
        "Blues and teal in slow swells", "Green and violet curtains", "Stars of your colour on a dim sky",
        "Dashes running along", "A bright streak with a long tail", "A soft beam sweeping to and fro",
        "Your colour with white glints", "Deep red to warm white, slowly", "Warm white fading to dark, then off",
        "A lively fire, flames rising", "Your colour sweeping end to end",
        "Stars of both colours lighting and fading", "A rainbow with bright waves running",
        "Rings spreading from a new spot", "One colour filling, then the other", "Slow blobs of your two colours",
        "Your colour beating twice, then resting", "Three meteors at their own speeds",
        "Colours flowing like a plasma globe", "A few soft glows in the dark", "Sparks of every colour popping up",
        "Three rainbows racing along", "Every third light stepping, a cinema sign",
        "The cinema sign in rainbow colours", "A bright eye sweeping to and fro", "Two eyes crossing in the middle",
        "Five balls thrown up and falling", "Eight dots weaving, leaving trails", "Party colours pulsing to a beat",
        "One dot swinging, a rainbow trail", "Bands of colour with waves of light", "Ocean swells with white caps",
        "A real fire, heat rising and cooling", "The fire in icy blues", "Green code raining down",
        "Drops falling with a splash", "Flakes drifting and twinkling", "Red and blue flashes in turn",
        "Hard flashes of your colour", "Blocks of rainbow marching", "Your two colours flowing into each other",
        "Breathing through every colour", "Waves of your colour running", "Bright runners over your second colour",
        "Your colour with sharp white sparks", "Each light turning in its own time",
        "Orange and purple, a ghostly flash", "Red and green with white twinkles",
        "Flickering diyas with sparks of colour", "Bursts of colour powder", "Saffron, white and green flowing",
        "Rockets rising and bursting", "Soft bubbles rising", "Waves rolling in with foam",
        "A pattern mirrored and mirrored again", "Rings bursting from the middle",
        "Two fronts meeting in the middle", "Blocks dropping and stacking up", "Filling up and draining again",
        "Kernels popping up and falling", "Two waves sliding over each other", "A chequered pattern flipping",
        "A comet with a rainbow tail", "A plasma in sea colours", "Party colours shifting",
        "Greens moving in the wind", "Lava creeping along", "Clouds drifting over blue",
        "Dusk, orange to deep blue", "Aurora curtains moving", "A disco floor changing on the beat",
        "Eight bars bouncing to music", "A sound meter with a peak", "A ball between two paddles",
        "Six swings drifting in and out of step", "Two strands twisting", "Colours zipping in from both ends",
        "Dark clouds and lightning", "Stripes of your two colours sliding", "A rainbow with white sparks",
        "Warm bulbs twinkling softly", "A violet nebula with stars", "Glowing segments that flicker",
        "Headlights and tail lights passing", "Carriages with lit windows", "Each pass a new colour",
        "Blocks stepping through colours", "One soft wave travelling", "Worms of light crawling",
        "Your colours breathing in turn", "Every light its own colour",
        "Light growing from the middle to both ends", "Curtains parting to show your colour",
        "A bright head filling the strip end to end", "Both ends racing in, a flash where they meet",
        "A star to the middle, then a colour blast", "Two dots crash in the middle and burst",
        "Drops falling, bouncing and piling up", "A block of light leaping on a spring",
        "A comet that speeds up and brakes", "Pressure waves bursting from the middle",
        "Sparks shot up and falling both ways", "A lightning strike and its afterglow",
        "A breath swelling out from the middle", "A bouncing ball filling the strip",
        "Two waves meeting and standing still", "A laser beam sweeping with sparks",
        "A heartbeat pulsing out from the middle", "Flowers of light opening until all is lit",
        "Comets falling in, then a burst outwards", "A 22-second show of the best moves"
    )

    // Bitmask of the controls (A, B, SPD, DUR) each effect responds to.
    private val USES = intArrayOf(
        1, 3, 5, 7, 4, 4, 7, 5, 4, 4, 4, 7, 7, 5, 5, 5, 8, 8, 4, 7, 7, 4, 7, 7, 7, 5, 5,
        4, 5, 4, 4, 7, 4, 5, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 7, 4, 4, 5, 4, 7, 4, 5, 7, 5, 7, 4, 4, 4, 4, 4, 4, 5, 4,
        4, 5, 7, 5, 7, 4, 7, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 7, 7, 4, 7, 4, 4, 4, 5, 4, 7, 4, 4, 5, 5, 7,
        4, 7, 7, 5, 7, 5, 7, 5, 7, 5, 7, 4, 4, 5, 7, 7, 5, 5, 7, 5, 7
    )

    /**
     * Category labels. Each value in CAT indexes this list, so 5 means "Signature".
     */
    val CATS = listOf("Calm", "Running", "Party", "Festive", "Nature", "Signature")

    // Index into CATS for each effect.
    val CAT = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 1, 1, 1, 0, 0, 0, 4, 1, 0, 2, 2, 1, 0, 2, 1,
        2, 0, 2, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 4, 4, 4, 4, 4, 4, 2, 2, 1, 0, 0, 1, 1, 2, 0, 3, 3, 3, 3, 3, 2, 4, 4,
        2, 1, 1, 1, 1, 2, 2, 2, 1, 4, 2, 4, 4, 4, 4, 4, 2, 2, 2, 1, 2, 2, 1, 4, 1, 2, 0, 4, 2, 1, 1, 1, 1, 1, 1, 0,
        0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    )

    /**
     * Tells whether an effect responds to a control. For example, a USES entry of 7 with what = B
     * (2) gives 7 and 2 = 2, which is true; with what = DUR (8) it gives 0, which is false.
     */
    fun uses(effect: Int, what: Int): Boolean {
        // getOrElse returns 0 for an effect number outside USES, so unknown effects report that
        // they respond to no controls.
        val m = USES.getOrElse(effect) { 0 }
        return (m and what) != 0
    }

    // Speed 1..100 to effect-time steps per frame.
    fun rate(speed: Int): Float = (speed * speed * 1008 / 10000 + 16) / 256f

    /** One cycle's length in minutes: 60 at speed 1, down to 1 at speed 100. */
    fun durationMin(speed: Int): Int {
        // A speed outside 1..100 is clamped, so it gives 60 or 1 rather than a value outside that
        // range.
        val s = speed.coerceIn(1, 100)
        // Integer division makes the steps uneven. For speed 50: 49 * 59 = 2891, and 2891 / 99 =
        // 29, giving 31 minutes.
        return 60 - ((s - 1) * 59) / 99
    }

    /**
     * The bands are half-open. 19 reads as "Very slow" and 20 as "Slow", and 80 or more, including
     * values above 100, reads as "Fast".
     */
    fun speedWord(v: Int) = when {
        v < 20 -> "Very slow"
        v < 40 -> "Slow"
        v < 60 -> "Calm"
        v < 80 -> "Lively"
        else -> "Fast"
    }

    // ---- Colour helpers ----
    private fun rgb(r: Int, g: Int, b: Int) =
        (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    /**
     * Reads one 8-bit channel. Because of the mask, bits above the 24th do not change the result.
     */
    private fun red(c: Int) = (c shr 16) and 0xFF
    private fun green(c: Int) = (c shr 8) and 0xFF
    private fun blue(c: Int) = c and 0xFF

    // Anything outside 24-bit RGB counts as black.
    private fun clean(c: Int) = if (c >= 0 && c < 0x1000000) c else 0

    /**
     * Integer linear mix from a to b, one channel at a time. amt 0 returns a and amt 255 returns b
     * exactly. For a red of 0 and 200 at amt 128: 200 * 128 / 255 = 100. Division truncates toward
     * zero, so odd results lean toward a.
     */
    private fun blend(a: Int, b: Int, amt: Int): Int {
        val x = amt.coerceIn(0, 255)
        return rgb(
            red(a) + (red(b) - red(a)) * x / 255,
            green(a) + (green(b) - green(a)) * x / 255,
            blue(a) + (blue(b) - blue(a)) * x / 255
        )
    }
    /**
     * Multiplies each channel by v/255. v is not clamped: above 255 it brightens until rgb caps
     * each channel at 255, and a negative v gives black. Channel 200 at v 128 becomes 100.
     */
    fun scaled(c: Int, v: Int) = rgb(red(c) * v / 255, green(c) * v / 255, blue(c) * v / 255)

    /**
     * Maps a 0..100 brightness to 0..1 on a 2.2 power curve. 100 gives 1, and 50 gives about
     * 0.218.
     */
    fun gamma(bri: Int): Float = (bri / 100.0).pow(2.2).toFloat()

    // Colour as drawn on screen: dimmed by k, but never below a quarter.
    fun forScreen(c: Int, k: Float): Int {
        // k 0 gives a quarter of the colour and k 1 the full colour. k above 1 is clamped, so the
        // colour is never brightened.
        val s = (k * 0.75f + 0.25f).coerceIn(0f, 1f)
        return rgb((red(c) * s).toInt(), (green(c) * s).toInt(), (blue(c) * s).toInt())
    }

    /**
     * One full sine cycle per 256 steps, using only the low byte of x. 0 gives 127, 64 gives 255,
     * 128 gives 127 and 192 gives 0.
     */
    private fun sin8(x: Int): Int =
        ((sin((x and 255) / 256.0 * 2 * PI) + 1) * 127.5).toInt().coerceIn(0, 255)

    /**
     * Triangle wave with a 256-step period. It rises 0, 128, 254 for x = 0, 64, 127, holds 254 at
     * 128, then falls through 126 at 192 to 0 at 255.
     */
    private fun triwave8(x: Int): Int {
        val a = x and 255
        // The fall mirrors a as 255 - a, and doubling then masking to 8 bits keeps the result
        // within 0..254.
        return (if (x and 0x80 != 0) 255 - a else a) shl 1 and 255
    }

    // Smoothstep on 0..255.
    private fun ease(i: Int): Int {
        val f = i / 255f
        // Smoothstep curve: flat at both ends, steep in the middle. 0 gives 0, 64 gives about 40,
        // 128 gives 128 and 255 gives 255. Effects run triangle waves through it so that motion
        // slows at the turning points.
        return ((3 * f * f - 2 * f * f * f) * 255).toInt()
    }

    /**
     * The same smoothstep on 0..1 floats. noise uses it so that values ease into each grid point
     * instead of changing slope sharply there.
     */
    private fun smooth(f: Float) = f * f * (3 - 2 * f)

    /**
     * Gives a repeatable pseudo-random value in 0..1 for an integer grid point. The
     * multiplications wrap in Int arithmetic, and the low 16 bits of the mixed hash become the
     * value.
     */
    private fun latticeValue(ix: Int, iy: Int): Float {
        var h = ix * 374761393 + iy * 668265263
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        return (h and 0xFFFF) / 65535f
    }

    /**
     * 2D value noise. Every 256 units of x or y is one grid cell. The result blends the four
     * corner values of the cell, so small changes in x or y give small changes in output.
     */
    private fun noise(x: Int, y: Int): Int {
        // shr floors negative coordinates, and and 255 keeps the fraction positive, so the cells
        // join up across zero.
        val ix = x shr 8
        val iy = y shr 8
        val fx = smooth((x and 255) / 256f)
        val fy = smooth((y and 255) / 256f)
        val v00 = latticeValue(ix, iy)
        val v10 = latticeValue(ix + 1, iy)
        val v01 = latticeValue(ix, iy + 1)
        val v11 = latticeValue(ix + 1, iy + 1)
        val vx0 = v00 + (v10 - v00) * fx
        val vx1 = v01 + (v11 - v01) * fx
        val v = vx0 + (vx1 - vx0) * fy
        // Stretches contrast around the midpoint. v 0.5 gives 128, v below about 0.073 clamps to 0
        // and v above about 0.927 clamps to 255, so the output often sits at the extremes.
        return (128 + (v - 0.5f) * 300).toInt().coerceIn(0, 255)
    }

    /**
     * Scales a by b/256, with b + 1 so that b = 255 leaves a unchanged: scale8(255, 255) = 255 and
     * scale8(128, 255) = 128. b = 0 gives 0 for any a below 256. With both arguments the same
     * value, it squares a brightness on the 0..255 scale.
     */
    private fun scale8(a: Int, b: Int) = (a * (b + 1)) shr 8

    /**
     * Standard HSV to RGB with every input on 0..255. The hue wraps at 256 and is split into six
     * sectors of about 42.7 steps each.
     */
    private fun hsv(h: Int, s: Int, v: Int): Int {
        val hh = (h and 255) * 6f / 256f
        val i = hh.toInt()
        val f = hh - i
        val vv = v / 255f
        val ss = s / 255f
        val p = vv * (1 - ss)
        val q = vv * (1 - ss * f)
        val t = vv * (1 - ss * (1 - f))
        // The sector picks which channel is full, which is rising and which is falling. Hue 0 at
        // full saturation lands in sector 0 with f = 0, giving pure red.
        val (r, g, b) = when (i) {
            0 -> Triple(vv, t, p)
            1 -> Triple(q, vv, p)
            2 -> Triple(p, vv, t)
            3 -> Triple(p, q, vv)
            4 -> Triple(t, p, vv)
            else -> Triple(vv, p, q)
        }
        // The conversion truncates, so v = 255 with s = 0 gives 255 on every channel.
        return rgb((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
    }

    /**
     * Reads a 16-entry palette as a loop. The high nibble of idx picks an entry, and the low
     * nibble sets how far to blend toward the next one. For idx 0x2A: entry 2, blended by 10 * 16
     * = 160 toward entry 3. The largest blend is 240, so a colour never fully reaches the next
     * entry before that entry takes over. The result is then scaled by bri.
     */
    private fun fromPalette(p: IntArray, idx: Int, bri: Int = 255): Int {
        val seg = (idx and 255) shr 4
        val f = (idx and 15) * 16
        // (seg + 1) and 15 makes entry 15 blend toward entry 0, so index 255 wraps smoothly back
        // to the start.
        val c = blend(p[seg], p[(seg + 1) and 15], f)
        return scaled(c, bri)
    }

    /**
     * The vararg arrives as an IntArray, so this returns the arguments as a palette array.
     */
    private fun pal(vararg c: Int) = c

    /**
     * Returns a byte that is always the same for a given i and seed. Effects hash the light index,
     * together with a seed or a time window, to give each light a fixed rate, colour or position,
     * or fresh values each window.
     */
    private fun hash8(i: Int, seed: Int = 0): Int {
        var h = (i + 1) * -1640531535 xor (seed * -2048144777)
        h = h xor (h ushr 15)
        return (h ushr 24) and 255
    }

    /**
     * Turns a sine into short spikes. Only sin8 values above 200 give light: 255 gives 255, 228
     * gives 28 * 255 / 55 = 129, and most of each cycle is 0.
     */
    private fun glint(p: Int): Int {
        val s = sin8(p)
        return if (s > 200) (s - 200) * 255 / 55 else 0
    }

    /**
     * Palettes for fromPalette, which reads entries 0 to 15. Each palette needs at least sixteen
     * entries.
     */
    private val EMBER = pal(0, 1311232, 3933696, 7212544, 10492928, 13120000, 15421445,
        16738570, 16744980, 16750115, 16755255, 16759120, 16762990, 16766092, 16768677, 16771262)
    private val SEA = pal(786, 1566, 3122, 5192, 7775, 11382, 15498, 20635, 25765,
        30892, 691378, 1679545, 3323075, 5294285, 7592668, 9890795)
    private val AURORA = pal(1028, 4618, 12825, 23085, 691270, 1359460, 2022530,
        2672790, 3317930, 3963070, 5266125, 7224530, 8530110, 7214230, 3934298, 655380)
    private val HEAT = pal(0, 3342336, 6684672, 10027008, 13369344, 16711680, 16724736,
        16737792, 16750848, 16763904, 16776960, 16777011, 16777062, 16777113, 16777164, 16777215)
    private val PARTY = pal(5570731, 8650876, 11862091, 15007771, 15210240, 12076800,
        11237120, 11250432, 11228416, 14492160, 15859726, 12714046, 9371761, 6226081, 3080400, 2041)
    private val FOREST = pal(25600, 25600, 5597999, 25600, 32768, 2263842, 7048739,
        32768, 3050327, 6737322, 3329330, 10145074, 9498256, 8190976, 6737322, 2263842)
    private val LAVA = pal(0, 8388608, 0, 8388608, 9109504, 8388608, 9109504, 9109504,
        9109504, 16711680, 16753920, 16777215, 16753920, 16711680, 9109504, 8388608)
    private val CLOUD = pal(255, 139, 139, 139, 139, 139, 139, 139, 255, 139, 8900331,
        8900331, 11393254, 16777215, 11393254, 8900331)
    private val OCEAN = pal(1644912, 139, 1644912, 128, 139, 205, 3050327, 32896,
        6266528, 255, 35723, 6591981, 8388564, 3050327, 65535, 8900346)
    private val GALAXY = pal(8, 131092, 524328, 1310790, 2621540, 4587640, 6556300,
        8524950, 5906090, 3287220, 1323680, 663150, 10496140, 13122720, 3934800, 20)
    private val DUSK = pal(16747520, 16739850, 16732190, 16399420, 15412570, 13771640,
        11804300, 9181590, 6558870, 4591500, 2951800, 1640543, 787782, 394029, 197145, 65804)

    /**
     * time is the effect clock, which most effects read as tick. real and loopMs are used only by
     * Sunrise and Sunset, and Grand finale passes them on to its sub-effects. out must have at
     * least count entries; entries from count onward are left untouched.
     */
    fun render(
        effect: Int, out: IntArray, count: Int, time: Long, real: Long, colourA: Int, colourB: Int, loopMs: Long = 6000L
    ) {
        // With no lights there is nothing to draw, and out is left as it is. Below this line last
        // is at least 0.
        if (count < 1) return
        val last = count - 1
        val lastF = last.toFloat()
        val halfLast = lastF * 0.5f
        val countF = count.toFloat()
        val halfCount = countF * 0.5f
        // toInt keeps the low 32 bits of time, so effects that divide or take a modulo of tick
        // work on that truncated value. A few effects use the Long time directly.
        val tick = time.toInt()
        // Dims every light by (256 - amt) / 256, so with amt 40 a channel of 200 becomes 168.
        // Effects that call this first draw on top of the previous frame, which leaves fading
        // trails. This relies on the caller passing the same array each frame.
        fun fadeBy(amt: Int) {
            for (i in 0 until count) {
                // clean turns values outside 24-bit RGB, such as leftovers from another use of the
                // array, into black before dimming.
                val c = clean(out[i])
                out[i] = rgb(red(c) * (256 - amt) / 256, green(c) * (256 - amt) / 256, blue(c) * (256 - amt) / 256)
            }
        }

        // Cubic ease in and out on 0..1, with input clamped: 0.25 gives 0.0625, 0.5 gives 0.5 and
        // 0.75 gives 0.9375.
        fun easeInOut(x: Float): Float {
            val c = clamp01(x)
            return if (c < 0.5f) 4f * c * c * c
            else 1f - (-2f * c + 2f).pow(3f) / 2f
        }

        // Cubic ease out: fast start, soft stop. 0.5 gives 0.875.
        fun easeOut(x: Float): Float {
            val c = 1f - x.coerceIn(0f, 1f)
            return 1f - c * c * c
        }

        // Cubic ease in: soft start, fast finish. 0.5 gives 0.125.
        fun easeIn(x: Float): Float {
            val c = x.coerceIn(0f, 1f)
            return c * c * c
        }

        // How much of light i (one unit wide) lies between from and to.
        fun cover(i: Int, from: Float, to: Float): Float {
            // Light i spans i - 0.5 to i + 0.5. For i = 3 with from 2.2 and to 3.9, the overlap is
            // 3.5 - 2.5 = 1. With to 3.2 it is 3.2 - 2.5 = 0.7. This gives bars with fractional,
            // anti-aliased ends.
            val f = i.toFloat()
            return (min(f + 0.5f, to) - max(f - 0.5f, from)).coerceIn(0f, 1f)
        }

        // Clamps to 0..1 before scaling, so values outside that range become 0 or 255 rather than
        // wrapping.
        fun toU8(x: Float) = (x.coerceIn(0f, 1f) * 255).toInt()
        // Any effect number not listed below reaches the else branch and paints count lights
        // black.
        when (effect) {
            0 -> { // Colour — one steady colour
                out.fill(colourA, 0, count)
            }

            1 -> { // Two-tone — blend along the strip
                // The count > 1 guard avoids dividing by last = 0. For a single light the result
                // is colourA. Otherwise the first light is colourA, and the last gets 255, which
                // is exactly colourB.
                for (i in 0 until count) out[i] = blend(colourA, colourB, if (count > 1) i * 255 / last else 0)
            }

            2 -> { // Soft pulse
                // Brightness runs from 40 to 255, because scale8(255, 215) = 215. One up-and-down
                // breath takes 256 * 16 = 4096 ticks.
                out.fill(scaled(colourA, 40 + scale8(ease(triwave8(tick / 16)), 215)), 0, count)
            }

            3 -> { // Colour blend — breathes between the two
                // One full swing from colourA to colourB and back takes 24 * 256 = 6144 ticks.
                out.fill(blend(colourA, colourB, ease(triwave8(tick / 24))), 0, count)
            }

            4 -> { // Hue drift — every hue, whole strip
                // The hue moves one step every 48 ticks, so a full wheel takes 12288 ticks.
                out.fill(hsv(tick / 48, 235, 255), 0, count)
            }

            5 -> { // Spectrum — rainbow across, flowing
                // i * 255 / count spreads just under one hue wheel along the strip, so the two
                // ends show nearly the same colour. tick / 14 moves the whole rainbow along.
                for (i in 0 until count) out[i] = hsv(tick / 14 + i * 255 / count, 235, 255)
            }

            6 -> { // Tide — two-colour waves rolling
                for (i in 0 until count) {
                    // i * 512 / count puts two sine cycles along the strip. Subtracting tick / 7
                    // moves each crest toward higher indexes.
                    out[i] = blend(colourA, colourB, ease(sin8(i * 512 / count - tick / 7)))
                }
            }

            7 -> { // Candlelight — warm flicker brightness noise
                for (i in 0 until count) {
                    // The base flame brightness runs from 150 to 255, driven by smooth noise along
                    // the strip.
                    var b = 150 + scale8(noise(i * 22, tick / 2), 105)
                    val g = noise(i * 7 + 7000, tick)
                    // A second, faster noise field makes gusts. Each step above 185 removes 2
                    // brightness, so at g = 255 a light loses 140.
                    if (g > 185) b = (b - (g - 185) * 2).coerceAtLeast(0) // occasional gust dip
                    val base = scaled(colourA, b)
                    // The dimmer a light is, the more it shifts toward a copy with half the green
                    // and no blue. At b = 255 the blend amount is 0 and the colour is unchanged.
                    out[i] = blend(base, rgb(red(base), green(base) / 2, 0), 255 - b) // shift to orange at low b
                }
            }

            8 -> { // Embers — ember palette over drifting noise
                for (i in 0 until count) {
                    // The palette index comes from slow noise and the brightness from a second
                    // field, ranging from 90 to 255, so hue and glow change independently.
                    val h = noise(i * 30, tick / 3)
                    val bri = 90 + scale8(noise(i * 11 + 4000, tick / 6), 165)
                    out[i] = fromPalette(EMBER, h, bri)
                }
            }

            9 -> { // Deep sea — two slow beat waves
                for (i in 0 until count) {
                    // Two sines with different spatial rates drifting in opposite directions.
                    // Their average gives the palette index, and a third sine sets brightness from
                    // 130 to 255.
                    val a = sin8(i * 5 + tick / 9)
                    val b = sin8(i * 13 - tick / 13)
                    val idx = (a + b) / 2
                    val bri = 130 + scale8(sin8(i * 3 + tick / 17), 125)
                    out[i] = fromPalette(SEA, idx, bri)
                }
            }

            10 -> { // Northern lights — aurora palette curtains
                for (i in 0 until count) {
                    val band = noise(i * 6 + 9000, tick / 7)
                    val t = noise(i * 16, tick / 4)
                    // scale8(band, band) squares the band noise, so weak values sink toward black
                    // and dark gaps open between curtains. For example, band 128 gives 64.
                    out[i] = fromPalette(AURORA, t, scale8(band, band))
                }
            }

            11 -> { // Night sky — stars of the first colour on a dim second colour
                // The sky is colourB at 28/255. Only noise above 175 lights a star, and (n - 175)
                // * 3 reaches 240 at n = 255.
                val bg = scaled(colourB, 28)
                for (i in 0 until count) {
                    val n = noise(i * 70, tick / 2)
                    out[i] = if (n > 175) blend(bg, colourA, (n - 175) * 3) else bg
                }
            }

            12 -> { // Marquee — dashes running along
                // Each dash is seg lights, followed by a gap of twice that. For 90 lights, seg is
                // 3 and period is 9. As off grows every 45 ticks, the dashes move toward index 0.
                val seg = max(2, count / 30)       // lit/dark widths, 1:2 pattern
                val period = seg * 3
                val bg = scaled(colourB, 70)
                val off = tick / 45
                for (i in 0 until count) out[i] = if ((i + off) % period < seg) colourA else bg
            }

            13 -> { // Shooting star — bright head with tail, pauses, repeats
                // period adds the tail length, so the tail fully leaves the strip, and then a
                // pause of at least 10. For 60 lights: tail 10, period 60 + 10 + 20 = 90. Head
                // values past the last light show only the leaving tail, then nothing.
                val tail = max(4, count / 6)
                val period = count + tail + max(10, count / 3)
                val head = ((time / 9) % period).toInt()
                for (i in 0 until count) {
                    val d = head - i               // distance behind the head
                    out[i] = if (d in 0 until tail) {
                        // Brightness falls linearly down the tail and is then squared, so the tail
                        // thins quickly behind the head.
                        val f = 255 - d * 255 / tail
                        scaled(colourA, scale8(f, f))
                    } else 0
                }
            }

            14 -> { // Lighthouse — narrow soft beam sweeping
                // pos follows an eased triangle wave, so the beam slows at each end. Lights within
                // width of pos get a linear falloff, squared. The floor of 18 keeps the rest of
                // the strip faintly lit.
                val width = max(3, count / 8)
                val pos = ease(triwave8(tick / 22)) * last / 255  // 0..count-1
                for (i in 0 until count) {
                    val d = abs(i - pos)
                    val f = if (d < width) 255 - d * 255 / width else 0
                    out[i] = scaled(colourA, max(18, scale8(f, f)))
                }
            }

            15 -> { // Glitter — white glints on colour
                // The base is colourA at 190. Noise above 205 blends toward white by (n - 205) *
                // 5, up to 250.
                val bg = scaled(colourA, 190)
                for (i in 0 until count) {
                    val n = noise(i * 97, tick)
                    out[i] = if (n > 205) blend(bg, 0xFFFFFF, (n - 205) * 5) else bg
                }
            }

            16 -> { // Sunrise — deep red to warm white over the loop
                // Sunrise runs on real time rather than effect time, over one loopMs. slot covers
                // 0..254. With loopMs 6000 and real 3000, slot is 3000 * 255 / 6000 = 127.
                val slot = (((real % loopMs) * 255) / loopMs).toInt()
                // Three colour ramps, with breaks at slots 80 and 170. Each segment's amount is
                // rescaled to reach 255 at its upper break.
                val c = when {
                    slot < 80 -> blend(0x3C0000, 0xC81E00, slot * 255 / 80)
                    slot < 170 -> blend(0xC81E00, 0xFF6E14, (slot - 80) * 255 / 90)
                    else -> blend(0xFF6E14, 0xFFC88C, (slot - 170) * 255 / 85)
                }
                // Brightness is slot squared, with a floor of 3. Slot 128 gives 128 * 129 >> 8 =
                // 64, so the light stays dim for most of the climb.
                out.fill(scaled(c, max(3, scale8(slot, slot))), 0, count)
            }

            17 -> { // Sunset — the sunrise run backwards, warm down to near-dark
                // The same mapping reversed: slot starts at 255, which is full warm white, and
                // falls to 1 by the end of each loop.
                val slot = 255 - (((real % loopMs) * 255) / loopMs).toInt()
                val c = when {
                    slot < 80 -> blend(0x3C0000, 0xC81E00, slot * 255 / 80)
                    slot < 170 -> blend(0xC81E00, 0xFF6E14, (slot - 80) * 255 / 90)
                    else -> blend(0xFF6E14, 0xFFC88C, (slot - 170) * 255 / 85)
                }
                out.fill(scaled(c, max(3, scale8(slot, slot))), 0, count)
            }

            18 -> { // Fireplace — flickering heat palette
                for (i in 0 until count) {
                    // Heat is the average of two noises minus 50. Negative values become 0, and
                    // the rest is raised by about 35%. An average of 150 gives 100 + 35 = 135, and
                    // the total is capped at 255.
                    val heat = ((noise(i * 40, tick / 2) + noise(i * 95 + 1000, tick)) / 2 - 50)
                        .let { max(0, it) + scale8(max(0, it), 90) }.coerceAtMost(255)
                    // Scaling heat to at most 235 keeps the palette index below 240, so
                    // fromPalette never reaches entry 15 and never blends from it back to entry 0.
                    out[i] = fromPalette(HEAT, scale8(heat, 235))
                }
            }

            19 -> { // Comet — head with tapering tail, hard turnaround
                // max(1, last) keeps the head position well defined for a single light.
                val period = max(1, last)
                val tail = max(4, count / 5)
                val p = (tick / 12) and 255
                // head runs from 0 to period and back, following the triangle wave. p is kept to
                // 0..255, so it lines up with the direction test below.
                val head = period * triwave8(p) / 255
                // Direction follows the half of the triangle wave we're in.
                val dir = if (p < 128) 1 else -1
                val bg = scaled(colourB, 22)  // dim backdrop
                for (i in 0 until count) {
                    // o is the distance behind the head, measured against the direction of travel.
                    // With the head at 30 moving up, light 25 has o = 5 and is in the tail. Moving
                    // down, lights below the head give negative o and stay as background.
                    val o = (head - i) * dir
                    out[i] = if (o in 0 until tail) {
                        val f = 255 - o * 255 / tail
                        blend(bg, colourA, scale8(f, f))
                    } else bg
                }
            }

            20 -> { // Twinkle — each light glinting on its own schedule, in one of the two colours
                for (i in 0 until count) {
                    // hash8(i) fixes each light's behaviour. The low three bits set a rate divisor
                    // from 6 to 13, h * 3 offsets its phase, and the lowest bit picks colourA or
                    // colourB.
                    val h = hash8(i)
                    val lit = glint(tick / ((h and 7) + 6) + h * 3)
                    out[i] = scaled(if ((h and 1) != 0) colourA else colourB, lit)
                }
            }

            21 -> { // Rainbow waves
                for (i in 0 until count)
                    // i * 512 / count lays two hue wheels along the strip. A separate sine sets
                    // brightness from 145 to 255, and it moves the opposite way to the hue.
                    out[i] = hsv(tick / 10 + i * 512 / count, 240, 145 + scale8(sin8(i * 9 - tick / 4), 110))
            }

            22 -> { // Ripple — a ring spreading from a new spot each time
                // Each 1800-tick round picks a new origin from hash8 of the round number. Within
                // the round, the ring radius grows toward half the strip while fade falls. At t =
                // 900 on 60 lights, radius is 15 and fade is 128.
                val round = tick / 1800
                val origin = if (count > 1) hash8(round, 7) * last / 255 else 0
                val t = tick % 1800
                val radius = max(2, count / 2) * t / 1800
                val fade = 255 - t * 255 / 1800
                val bg = scaled(colourB, 26)
                for (i in 0 until count) {
                    val r = abs(abs(i - origin) - radius)
                    // The ring is 6 lights thick on each side of radius. Brightness drops 42 per
                    // light, so r = 5 gives 45.
                    val ring = if (r < 6) 255 - r * 42 else 0
                    out[i] = blend(bg, colourA, scale8(ring, fade))
                }
            }

            23 -> { // Colour wipe — fill with one colour, then the other
                // One full cycle is 2 * count steps of 8 ticks. For the first count steps, colourA
                // fills from index 0 up to fill. Then colourB refills from index 0, because lights
                // above fill stay colourA. On 10 lights: p = 3 lights 0..3 with colourA, and p =
                // 13 turns 0..3 back to colourB.
                val period = count * 2
                val p = (tick / 8) % period
                val reversing = p >= count
                val fill = if (reversing) p - count else p
                for (i in 0 until count) {
                    out[i] = if (if (!reversing) i <= fill else i > fill) colourA else colourB
                }
            }

            24 -> { // Lava lamp — blobs of the two colours drifting
                for (i in 0 until count) {
                    // ease pushes the noise toward 0 or 255, so each light sits mostly in one
                    // colour, with short blends between blobs. A second noise sets brightness from
                    // 150 to 255.
                    val blob = blend(colourA, colourB, ease(noise(i * 22, tick / 9)))
                    val flow = 150 + scale8(noise(i * 9 + 5000, tick / 13), 105)
                    out[i] = scaled(blob, flow)
                }
            }

            25 -> { // Heartbeat — lub-dub, lub-dub, rest
                // Heartbeat cycle of 1400 ticks. At t = 200 the lub falls to 255 - 80 * 200 / 160
                // = 155. The pieces join at 55 (t = 280) and 20 (t = 620), and the rest phase
                // holds 20.
                val t = tick % 1400
                val f = when {
                    t < 120 -> t * 255 / 120                   // lub up
                    t < 280 -> 255 - (t - 120) * 200 / 160     // lub down
                    t < 380 -> 55 + (t - 280) * 150 / 100      // dub up (lower)
                    t < 620 -> 205 - (t - 380) * 185 / 240     // dub down
                    else -> 20
                }
                out.fill(scaled(colourA, max(20, f)), 0, count)
            }

            26 -> { // Meteor shower — three meteors at their own speeds
                // Three meteors, k = 0..2. Each has its own tail (count / 7, count / 9, count /
                // 11), time divisor (6, 9, 12) and start offset (k * 97). Each cycle adds count /
                // 2 + 17k after the meteor leaves, as a pause. add lets crossing tails sum.
                out.fill(0, 0, count)
                for (k in 0 until 3) {
                    val tail = max(3, count / (7 + k * 2))
                    val cycle = count + tail + count / 2 + k * 17   // pause between passes
                    val head = ((tick / (6 + k * 3)) + k * 97) % cycle
                    for (t in 0 until tail) {
                        val p = head - t
                        if (p !in 0 until count) continue
                        val f = 255 - t * 255 / tail
                        out[p] = add(out[p], scaled(colourA, scale8(f, f)))
                    }
                }
            }

            27 -> { // Plasma — blended sine fields flowing as a rainbow
                for (i in 0 until count) {
                    // Three sine fields at different spatial rates and speeds are averaged. The
                    // result shifts the hue, which also drifts with tick / 40, and sets brightness
                    // from 140 to 255.
                    val a = sin8(i * 7 + tick / 6)
                    val b = sin8(i * 3 - tick / 9)
                    val c = sin8(tick / 11 - i * 5)
                    val v = (a + b + c) / 3
                    out[i] = hsv(tick / 40 + v, 230, 140 + scale8(v, 115))
                }
            }

            28 -> { // Fireflies — a few lights glowing softly in the first colour
                val bg = 0x000000
                for (i in 0 until count) {
                    val h = hash8(i, 3)
                    // Only lights whose hash is a multiple of 6 glow. Each has its own glint rate,
                    // from a divisor of 14 to 29, and its own phase, so the glows come and go
                    // independently.
                    out[i] = if (h % 6 != 0) bg else scaled(colourA, glint(tick / ((h and 15) + 14) + h))
                }
            }

            29 -> { // Confetti — random hues popping, fading back
                for (i in 0 until count) {
                    val h = hash8(i, 11)
                    // Each light has a fixed rate divisor from 3 to 6 and a phase from its hash.
                    // The glint sets brightness, and its hue drifts with time.
                    val g = glint(tick / ((h and 3) + 3) + h * 5)
                    out[i] = hsv(tick / 30 + h, 220, g)
                }
            }

            30 -> { // Rainbow run — three rainbows along the strip, racing
                // i * 768 / count lays three full hue wheels along the strip. tick / 4 makes them
                // move quickly.
                for (i in 0 until count) out[i] = hsv(tick / 4 + i * 768 / count, 255, 255)
            }

            31 -> { // Theatre chase — every third pixel, dark gaps migrate
                val bg = scaled(colourB, 35)
                val off = tick / 80
                // Every third light is colourA. Adding off every 80 ticks steps the pattern one
                // light toward index 0.
                for (i in 0 until count) out[i] = if ((i + off) % 3 == 0) colourA else bg
            }

            32 -> { // Rainbow theatre — the same steps in rainbow colours
                val off = tick / 80
                for (i in 0 until count)
                    // The same stepping as Theatre chase, but the unlit lights are black, and the
                    // lit ones take a hue from their position plus time.
                    out[i] = if ((i + off) % 3 == 0) hsv(i * 255 / count + tick / 20, 255, 255) else 0
            }

            33 -> { // Scanner — bright eye with a fading trail sweeping end to end
                // p stays in 0..255, so the direction test matches the half of the triangle wave
                // that pos is following.
                val p = (tick / 10) and 255
                val pos = lin(ease(triwave8(p)), count)
                val dir = if (p < 128) 1 else -1   // direction from the half of the triangle wave
                val tail = max(4, count / 6)
                val inner = max(1, count / 60)   // width of the flat-topped eye
                for (i in 0 until count) {
                    // o is the distance behind the eye in the direction of travel. On 60 lights
                    // (inner 1, tail 10), o = -1 gives soft(-1, 2) = 128, and o = 5 gives soft(4,
                    // 10) = 153, which squares to 92.
                    val o = (pos - i) * dir
                    val f = when {
                        o < 0 -> soft(o, inner + 1)        // soft leading edge
                        o <= inner -> 255                  // flat-topped eye
                        else -> soft(o - inner, tail)      // fading trail behind
                    }
                    out[i] = scaled(colourA, scale8(f, f))
                }
            }

            34 -> { // Twin scanner — two eyes crossing in the middle
                out.fill(0, 0, count)
                // The second eye is drawn at last - a, so the two move in mirror image and cross
                // in the middle. blob adds, so where they overlap the colours sum.
                val a = lin(ease(triwave8(tick / 12)), count)
                val tail = max(2, count / 20)
                blob(out, count, a, tail, colourA)
                blob(out, count, last - a, tail, colourB)
            }

            35 -> { // Bouncing balls — five on parabolas
                out.fill(0, 0, count)
                for (b in 0 until 5) {
                    // Each ball has a period from 1300 to 2380 ticks and a time offset of b * 977,
                    // so they bounce out of step. parab gives the height as a fraction of the
                    // strip.
                    val period = 1300 + b * 270
                    val x = parab(time + b * 977, period)
                    val pos = (x * lastF).toInt()
                    blob(out, count, pos, max(1, count / 60), hsv(b * 51 + tick / 60, 240, 255))
                }
            }

            36 -> { // Juggle — eight dots weaving with fading trails
                // fadeBy keeps what was drawn before, dimmed, which forms the trails. Each dot is
                // merged by taking the larger value per channel, so drawing a dot never darkens a
                // trail it crosses.
                fadeBy(22)
                for (b in 0 until 8) {
                    val p = lin(sin8(tick / (9 + b * 2) + b * 32), count)
                    val c = hsv(b * 32 + tick / 50, 220, 255)
                    out[p] = rgb(max(red(out[p]), red(c)), max(green(out[p]), green(c)), max(blue(out[p]), blue(c)))
                }
            }

            37 -> { // Beat pulses — party palette pulsing
                // The index walks the party palette along the strip. Brightness is a ramp rising
                // by 10 per light, offset by a sine beat, and masked to 8 bits, so it wraps from
                // bright back to dark about every 26 lights.
                val br = sin8(tick / 8)
                for (i in 0 until count) {
                    val c = (i * 2 + (tick / 20)) and 255
                    out[i] = fromPalette(PARTY, c, (br - (tick / 20) + i * 10) and 255)
                }
            }

            38 -> { // Sinelon — dot swinging with rainbow trail
                // Only the dot is drawn each frame. The previous frame, dimmed by fadeBy, leaves
                // the rainbow trail, because the dot's hue changes as it moves.
                fadeBy(18)
                val pos = lin(sin8(tick / 12), count)
                out[pos] = add(out[pos], hsv(tick / 20, 255, 220))
            }

            39 -> { // Colour waves — rainbow bands with travelling brightness waves
                // Saturation sways from 220 to 255, and spread varies the hue step per light from
                // 3 to 10. The brightness wave's spatial rate also varies, from 6 to 12 per light,
                // and is squared.
                val drift = 220 + scale8(sin8(tick / 50), 35)
                val spread = 3 + sin8(tick / 30) / 32
                for (i in 0 until count) {
                    val h = tick / 6 + i * spread
                    val b = sin8((sin8(tick / 40) / 40 + 6) * i + tick / 3)
                    out[i] = hsv(h, drift, scale8(b, b))
                }
            }

            40 -> { // Pacifica — layered bluish sines with white crests
                // Four sines at different rates and directions. Three of them index OCEAN at
                // brightness 80, 60 and 40, offset by a quarter and a half of the palette. The
                // layers are added onto a dark base, with a teal layer from d.
                for (i in 0 until count) {
                    val a = sin8(i * 4 + tick / 7)
                    val b = sin8(i * 7 - tick / 11)
                    val c = sin8(i * 11 + tick / 17)
                    val d = sin8(i * 2 - tick / 23)
                    var g = 0x02060C
                    g = add(g, fromPalette(OCEAN, a, 80))
                    g = add(g, fromPalette(OCEAN, (b + 64) and 255, 60))
                    g = add(g, fromPalette(OCEAN, (c + 128) and 255, 40))
                    g = add(g, rgb(0, scale8(d, 30), scale8(d, 45)))
                    // A crest appears where the average of the two strongest waves tops 200. At
                    // the maximum of 55 it adds rgb(165, 220, 220) as foam.
                    val crest = max(0, (a + b) / 2 - 200)
                    g = add(g, rgb(crest * 3, crest * 4, crest * 4))
                    out[i] = g
                }
            }

            41, 42 -> { // Bonfire / Blue fire — heat rising from the start of the strip
                // The fire simulation covers at most 600 lights. Any lights beyond that are
                // painted black below.
                val n = min(count, 600)
                val heat = heatOf(out, n)
                // heat steps on its own 16 ms clock, catching up at most four steps per frame
                var steps = 0
                // Steps run for each whole 16 ms since heat.at. If 50 ms have passed, three steps
                // run and at advances by 48, carrying the remaining 2 ms. If time moves backwards,
                // no steps run until it catches up. A fresh Heat starts at 0, so the first frame
                // takes four steps and then jumps to now.
                while (time - heat.at >= 16) {
                    fireStep(heat.heat, n)
                    heat.at += 16
                    steps++
                    if (steps >= 4) {  // far behind: jump to now instead of fast-forwarding
                        heat.at = time
                        break
                    }
                }
                // Both effects share the heat simulation. Effect 41 colours it through heatColour
                // and effect 42 through iceColour.
                for (i in 0 until n) out[i] = if (effect == 41) heatColour(heat.heat[i]) else iceColour(heat.heat[i])
                if (count > n) out.fill(0, n, count)
            }

            43 -> { // Matrix rain — green heads with fading tails
                out.fill(0, 0, count)
                // Roughly one drop per 12 lights. Each drop's length (4 to 13), speed divisor (5
                // to 13) and start come from hash8, so the drops are fixed per index and repeat
                // each cycle.
                val drops = max(3, count / 12)
                for (j in 0 until drops) {
                    val len = 4 + hash8(j, 5) % 10
                    val speed = 5 + hash8(j, 9) % 9
                    // head starts at last and moves toward index 0. The cycle of count + len + 20
                    // lets the tail leave fully, with a gap before the drop reappears.
                    val head = last - (tick / speed + hash8(j, 3) * 7) % (count + len + 20)
                    for (t in 0 until len) {
                        val p = head + t
                        if (p !in 0 until count) continue
                        // The tail lies at head + t, so it trails above the falling head. The head
                        // is pale green, and the tail's green fades linearly and is capped at 200.
                        out[p] = add(out[p], if (t == 0) 0xAAFFAA else rgb(0, scale8(255 - t * 255 / len, 200), 0))
                    }
                }
            }

            44 -> { // Raindrops — drops fall and splash at the start of the strip
                out.fill(scaled(colourB, 18), 0, count)
                val drops = max(2, count / 18)
                for (j in 0 until drops) {
                    val speed = 4 + hash8(j, 2) % 6
                    // pos runs from last down to about -30 over each cycle. Values from 0 up draw
                    // the drop. Values from -1 to -5 show the splash, and lower values are a
                    // pause.
                    val pos = last - (tick / speed + hash8(j, 4) * 5) % (count + 30)
                    if (pos >= 0) {
                        blob(out, count, pos, 1, colourA)
                        if (pos + 2 < count) out[pos + 2] = add(out[pos + 2], scaled(colourA, 60))
                    } else if (pos > -6) {  // splash, fading out
                        // Splash brightness is pos * 30 + 200: 170 at -1, falling to 50 at -5, on
                        // the first three lights.
                        for (s in 0 until min(3, count)) out[s] = add(out[s], scaled(colourA, pos * 30 + 200))
                    }
                }
            }

            45 -> { // Snowfall — slow flakes drifting down
                // A value of 6 sets only the blue channel, giving a barely lit floor.
                out.fill(6, 0, count)
                val flakes = max(4, count / 10)
                for (j in 0 until flakes) {
                    val speed = 25 + hash8(j, 6) % 25
                    // y falls from last toward 0. The crosswind term, (sin8 - 128) / 64, moves it
                    // between -2 and +1 lights.
                    val y = last - (tick / speed + hash8(j, 8) * 3) % (count + 10) +
                        (sin8(tick / 30 + j * 40) - 128) / 64  // gentle crosswind
                    // Each flake has its own twinkle phase, with brightness from 150 to 255 in
                    // grey.
                    val b = 150 + scale8(sin8(tick / 9 + j * 50), 105)
                    blob(out, count, y, 1, rgb(b, b, b))
                }
            }

            46 -> { // Police — harsh red|blue, alternating halves, hard cuts
                // In a 700-tick cycle, the first half of the strip flashes red twice (ticks 0 to
                // 59 and 100 to 159), and the second half flashes blue twice (350 to 409 and 450
                // to 509). The rest of the cycle is dark. With an odd count, the extra light
                // belongs to the blue half.
                val t = tick % 700
                val leftLit = t < 60 || (t in 100..159)
                val rightLit = t in 350..409 || t in 450..509
                for (i in 0 until count) out[i] =
                    if (i < count / 2) (if (leftLit) 0xFF0000 else 0) else (if (rightLit) 0x0028FF else 0)
            }

            47 -> { // Strobe — mostly dark with sharp flashes
                // Lit for 35 of every 140 ticks, a quarter of the time.
                val t = tick % 140
                out.fill(if (t < 35) colourA else 0, 0, count)
            }

            48 -> { // Rainbow blocks — chunky hue bands stepping along, migrating
                // Each band is band lights of one hue, stepping 32 hue units per band, so eight
                // bands make one wheel. The pattern shifts one light every 40 ticks.
                val band = max(3, count / 12)
                for (i in 0 until count) out[i] = hsv((i + tick / 40) / band * 32, 255, 255)
            }

            49 -> { // Gradient flow — colours drifting along the strip
                for (i in 0 until count)
                    // i * 512 / count lays two up-and-down triangle ramps along the strip. Easing
                    // them makes the colours linger near colourA and colourB.
                    out[i] = blend(colourA, colourB, ease(triwave8(i * 512 / count + tick / 8)))
            }

            50 -> { // Rainbow breathe — whole strip, one hue, slow pulse
                // One hue for the whole strip. It breathes from 30 to 255 while the hue advances
                // one step every 30 ticks.
                val bri = 30 + scale8(ease(triwave8(tick / 12)), 225)
                out.fill(hsv(tick / 30, 240, bri), 0, count)
            }

            51 -> { // Running lights — sine brightness crawling
                for (i in 0 until count) {
                    // The sine is squared by scale8, so each crest is narrow and the troughs are
                    // dark. At 12 steps per light, one wave spans about 21 lights.
                    val bri = scale8(sin8(i * 12 - tick / 4), sin8(i * 12 - tick / 4))
                    out[i] = scaled(colourA, bri)
                }
            }

            52 -> { // Chaser — bright runners with fading trails over the second colour
                // The pattern repeats every seg lights. Two full-bright lights are followed by a
                // trail falling over seg / 2 lights. For seg 8, p = 2..6 gives 255, 192, 128, 64,
                // 0, and the rest shows the dim colourB background.
                val seg = max(6, count / 8)
                val bg = scaled(colourB, 25)
                for (i in 0 until count) {
                    val p = (i + tick / 30) % seg
                    val head = if (p < 2) 255 else soft(p - 2, seg / 2)
                    out[i] = blend(bg, colourA, head)
                }
            }

            53 -> { // Sparkle — dim colour with single-light flashes to white
                for (i in 0 until count) {
                    // seg changes every 40 ticks and reseeds the hash, so new lights flash each
                    // window. Lights that flashed in the previous window are drawn half-white for
                    // one more window, as a tail.
                    val seg = tick / 40
                    out[i] = if (hash8(i, seg) > 250) 0xFFFFFF
                    else if (hash8(i, seg - 1) > 250) blend(scaled(colourA, 120), 0xFFFFFF, 110) // fading tail
                    else scaled(colourA, 120)
                }
            }

            54 -> { // Dissolve — each light fading between the two colours on its own clock
                for (i in 0 until count) {
                    // Each light runs a 512-step cycle offset by its hash: hold colourA,
                    // cross-fade over 32 steps by 8 each, hold colourB, then fade back. At x = 240
                    // the amount is 128. The largest cross-fade value is 248 before the hold jumps
                    // to 255.
                    val x = (tick / 10 + hash8(i) * 8) % 512
                    val m = when { // hold, quick cross-fade, hold the other
                        x < 224 -> 0
                        x < 256 -> (x - 224) * 8
                        x < 480 -> 255
                        else -> 255 - (x - 480) * 8
                    }
                    out[i] = blend(colourA, colourB, m)
                }
            }

            55 -> { // Halloween — flickering orange & purple bands, occasional ghost flash
                val band = max(3, count / 12)
                // Each 900-tick window is hashed. When the hash exceeds 235, the whole strip turns
                // pale for the first 120 ticks of that window.
                val ghost = hash8(tick / 900, 21) > 235 && (tick % 900) < 120
                for (i in 0 until count) {
                    // Bands of band lights alternate between two fixed colours. Each light's
                    // brightness, from 70 to 255, follows noise so the bands flicker.
                    val base = if ((i / band) and 1 != 0) 0x7800B4 else 0xFF4600
                    out[i] = if (ghost) 0xB4C8DC else
                        scaled(base, 70 + scale8(noise(i * 30, tick / 2), 185))
                }
            }

            56 -> { // Christmas — red and green bands drifting together, white glints between
                // Red and green bands move one light every 60 ticks. Each light has its own glint
                // rate (divisor 5 to 12) and phase, and blends toward white as it glints.
                val band = max(3, count / 16)
                val phase = tick / 60
                for (i in 0 until count) {
                    val pos = (i + phase) / band
                    val base = if (pos and 1 != 0) 0x00B41E else 0xDC0000
                    out[i] = blend(base, 0xFFFFFF, glint(tick / ((hash8(i) and 7) + 5) + hash8(i, 2)))
                }
            }

            57 -> { // Diwali lights — warm flickering glow with colour sparkles popping
                val gold = 0xFF820F
                val spark = intArrayOf(0xFFB428, 0xFF008C, 0xFF5A00, 0xFFFFFF)
                for (i in 0 until count) {
                    // The gold base glows from 110 to 255 by noise. Each light's hash picks one of
                    // the four spark colours from its low two bits, plus a glint rate and a phase.
                    val base = scaled(gold, 110 + scale8(noise(i * 40, tick / 2), 145))
                    val h = hash8(i, 13)
                    out[i] = blend(base, spark[h and 3], glint(tick / ((h and 7) + 4) + h * 3))
                }
            }

            58 -> { // Holi colours — four powder bursts dissolving across the strip
                out.fill(0, 0, count)
                for (b in 0 until 4) {
                    // Four bursts, staggered by 450 ticks within an 1800-tick life. seg counts the
                    // lives that have ended, so each new life gets a fresh origin and hue from
                    // hash8.
                    val life = (450 * b + tick) % 1800
                    val seg = (450 * b + tick) / 1800
                    val origin = lin(hash8(seg, b + 30), count)
                    // spread grows from 0 to count / 4 and fade falls from 255 to 0 over a life.
                    // Each light in range gets fade times a linear falloff with distance from
                    // origin. The loop bounds keep p on the strip.
                    val spread = max(3, count / 4) * life / 1800
                    val fade = 255 - life * 255 / 1800
                    val c = hsv(hash8(seg, b + 40), 255, 255)
                    for (p in max(0, origin - spread)..min(last, origin + spread)) {
                        out[p] = add(out[p], scaled(c, scale8(fade, soft(p - origin, spread + 1))))
                    }
                }
            }

            59 -> { // Tiranga — saffron | white | green, marching
                val segs = intArrayOf(0xFF5000, 0xC8C8C8, 0x00961E)
                for (i in 0 until count) {
                    // 768 units across the strip hold the three colours once, and the pattern
                    // moves one unit every 6 ticks. seg picks the colour, and t is the position
                    // within it.
                    val pos = (i * 768 / count + tick / 6) % 768
                    val seg = pos / 256
                    val t = pos % 256
                    // Each colour is solid for 200 of its 256 units, then blends over 55 units
                    // into the next. (seg + 1) % 3 makes the last colour blend into the first.
                    val c = if (t < 200) segs[seg] else blend(segs[seg], segs[(seg + 1) % 3], (t - 200) * 255 / 55)
                    out[i] = scaled(c, 170 + scale8(sin8(i * 3 + tick / 10), 85))
                }
            }

            60 -> { // Fireworks — rockets rise, burst into expanding sparks
                // The fade leaves trails. Two rockets run half a period apart, and each launch
                // uses its period number as a hash seed. pos0 falls between a third of the strip
                // and about five sixths of it.
                fadeBy(40)
                for (b in 0 until 2) {
                    val period = 2200
                    val life = (1100 * b + tick) % period
                    val seg = (1100 * b + tick) / period
                    val pos0 = (count / 3) + hash8(seg, b + 50) * (count / 2) / 255
                    val burstHue = hsv(hash8(seg, b + 60), 230, 255)
                    // For 600 ticks the rocket climbs from index 0 to pos0. After that the burst
                    // grows and fades over 1600 ticks, and the period's remaining ticks draw
                    // nothing, so only the fading trail shows.
                    if (life < 600) {  // rocket rising
                        blob(out, count, life * pos0 / 600, 1, 0xFFC878)
                    } else {           // burst expanding, fading
                        val age = life - 600
                        val spread = max(4, count / 5) * age / 1600
                        val fade = 255 - age * 255 / 1600
                        for (s in 0 until 6) {
                            // Six spark pairs sit at 40%, 52%, ..., 100% of spread on each side of
                            // pos0, with the outer ones dimmer. On 60 lights at age 800, spread is
                            // 6 and the offsets run from 2 to 6.
                            val off = spread * (40 + s * 12) / 100
                            val v = scale8(fade, 255 - s * 30)
                            if (pos0 + off < count) out[pos0 + off] = add(out[pos0 + off], scaled(burstHue, v))
                            if (pos0 - off >= 0) out[pos0 - off] = add(out[pos0 - off], scaled(burstHue, v))
                        }
                    }
                }
            }

            61 -> { // Bubbles — blobs rising
                out.fill(scaled(colourA, 10), 0, count)
                val blobs = max(3, count / 14)
                for (j in 0 until blobs) {
                    // Each blob has a fixed speed divisor (12 to 25), size (1 to 3) and start. y
                    // rises from -5 to count + 4 each cycle, so blobs enter and leave past the
                    // ends.
                    val speed = 12 + hash8(j, 70) % 14
                    val size = 1 + hash8(j, 71) % 3
                    val y = (tick / speed + hash8(j, 72) * 4) % (count + 10) - 5
                    blob(out, count, y, size, scaled(colourA, 200))
                    // A grey highlight is added just above each blob, toward higher indexes.
                    if (y + size + 1 in 0 until count) out[y + size + 1] = add(out[y + size + 1], 0x323232)
                }
            }

            62 -> { // Ocean waves — overlapping sines in blue, foamy crests
                for (i in 0 until count) {
                    // The wave heights are scaled to 160 and 95, so their sum v stays within
                    // 0..255.
                    val a = scale8(sin8(i * 6 - tick / 5), 160)
                    val b = scale8(sin8(i * 2 + tick / 13), 95)
                    val v = a + b                       // 0..255, two slow wave trains
                    val x: Int
                    val c0: Int
                    val c1: Int
                    // v is split at 128 into two gradients that share a middle colour, so the ramp
                    // is continuous. At v = 128 the blend amount is 0 and the colour is that
                    // shared middle colour.
                    if (v < 128) {
                        x = v * 2; c0 = 0x000A3C; c1 = 0x78C8
                    } else {
                        x = (v - 128) * 2; c0 = 0x78C8; c1 = 0xE6FF
                    }
                    var g = blend(c0, c1, x)
                    // Above 235, foam blends toward white by (v - 235) * 12, up to 240.
                    if (v > 235) g = blend(g, 0xFFFFFF, (v - 235) * 12)  // foam streaks
                    out[i] = g
                }
            }

            63 -> { // Kaleidoscope — a quarter pattern mirrored around both ends
                for (i in 0 until count) {
                    // The second half mirrors the first. The value is then folded again at
                    // quarter, so each half is itself mirrored. On 16 lights, i = 6 reads source 1
                    // and i = 13 reads source 2.
                    val mirrored = if (i < count / 2) i else last - i
                    val quarter = max(1, count / 4)
                    val src = if (mirrored < quarter) mirrored else quarter * 2 - 1 - mirrored
                    val v = noise(src * 24, tick / 3)
                    out[i] = hsv(tick / 40 + v, 230, 120 + scale8(v, 135))
                }
            }

            64 -> { // Centre burst — a ring expanding from the middle
                // 1100-tick cycle. radius grows to mid + 4 so the ring passes beyond the ends, and
                // fade drops from 255 to 55. soft gives the ring a linear edge 4 lights wide.
                val mid = count / 2
                val p = tick % 1100
                val radius = (mid + 4) * p / 1100
                val fade = 255 - p * 200 / 1100
                val edge = 4
                for (i in 0 until count) {
                    val dist = abs(i - mid)
                    val ring = soft(dist - radius, edge)     // soft-edged ring
                    out[i] = scaled(colourA, scale8(ring, fade))
                }
            }

            65 -> { // Converge — light closing in from both ends to the middle
                // Light closes in from both ends for 1200 ticks, reaching half + 1 so the middle
                // is covered. Then it fades for 400 ticks.
                val p = tick % 1600
                val close = min(p, 1200)                 // close in, then fade out, then restart
                val half = count / 2
                val radius = close * (half + 1) / 1200
                for (i in 0 until count) {
                    val dist = min(i, last - i)          // distance from the nearer end
                    // Inside radius - 2 a light is full. The next 3 lights taper through soft.
                    var ring = if (dist < radius - 2) 255 else soft(dist - radius + 2, 3)
                    val c = blend(colourA, colourB, dist * 255 / max(1, half))
                    // After 1200 ticks the ring value is replaced by one fade for the whole strip.
                    // At p = 1400 it is 128.
                    if (p >= 1200) ring = 255 - (p - 1200) * 255 / 400
                    out[i] = scaled(c, ring)
                }
            }

            66 -> { // Stacker — blocks drop and stack up from the bottom
                // The strip holds rowLen blocks (at most 40) of perRow lights each. Block k falls
                // from the top slot to its place at one slot per 25 ticks, taking (rowLen - k) *
                // 25 ticks. The sum of these is the first term of cycle, followed by a 1500-tick
                // hold.
                val rowLen = min(count, 40)
                val perRow = max(1, count / rowLen)
                val cycle = rowLen * 25 * (rowLen + 1) / 2 + 1500
                var t = tick % cycle
                out.fill(0, 0, count)
                var built = 0
                var acc = 0
                // Adds up the fall times until the next block's fall would end after t. built is
                // the number of landed blocks, and acc is when the block now falling was released.
                while (built < rowLen && acc + (rowLen - built) * 25 <= t) {
                    acc += (rowLen - built) * 25; built++
                }
                for (row in 0 until built) for (c in 0 until perRow) {
                    val idx = row * perRow + c
                    // Higher blocks are blended slightly more toward white, by row * 4.
                    if (idx < count) out[idx] = blend(colourA, 0xFFFFFF, row * 4)  // slight shimmer by height
                }
                if (built < rowLen) {  // block in flight
                    t -= acc
                    // The falling block's row counts down from the top. Its time limit keeps it
                    // above the stack, and it reaches row built just as the next block is counted.
                    val row = (rowLen - 1) - t / 25
                    for (c in 0 until perRow) {
                        val idx = row * perRow + c
                        if (idx in 0 until count) out[idx] = 0xFFFFFF
                    }
                }
            }

            67 -> { // Fill and drain — a gradient fills up, then empties
                // level follows an eased triangle wave from 0 to count and back. Filled lights
                // show a gradient fixed to their position, so the colours don't slide as the level
                // moves.
                val level = ease(triwave8(tick / 16)) * count / 255
                for (i in 0 until count) {
                    out[i] = if (i < level) blend(colourA, colourB, i * 255 / max(1, count)) else 0
                }
                // The top filled light is drawn white as a surface. At level 0 nothing is filled,
                // so it is skipped.
                if (level in 1..count) out[level - 1] = 0xFFFFFF  // bright surface
            }

            68 -> { // Popcorn — kernels popping up on parabolas
                out.fill(0, 0, count)
                for (j in 0 until 7) {
                    val lifetime = 900 + hash8(j, 80) * 6
                    // Each kernel's height is a parabola over its lifetime (900 to 2430 ticks),
                    // times a factor from 0.35 to about 0.99. The factor's hash input changes each
                    // lifetime, so each pop reaches a new height. coerceAtMost keeps the index on
                    // the strip.
                    val x = (parab(time + j * 613, lifetime) * (0.35f + hash8((tick + j * 613) / lifetime + j, 81) / 400f) * lastF).toInt()
                        .coerceAtMost(last)
                    out[x] = add(out[x], hsv(hash8(j, 82) + tick / 300, 220, 255))
                }
            }

            69 -> { // Moire — two opposing wave fields beating into one pattern
                for (i in 0 until count) {
                    // Two squared sine fields moving in opposite directions, one per colour, are
                    // added. Where they line up the colours mix, and elsewhere one dominates.
                    val a = sin8(i * 7 + tick / 5)
                    val b = sin8(i * 9 - tick / 7)
                    out[i] = add(scaled(colourA, scale8(a, a)), scaled(colourB, scale8(b, b)))
                }
            }

            70 -> { // Checkers — two-colour squares crossing over
                val sq = max(2, count / 16)
                // phase flips every 500 ticks. Each flip swaps which colour a square starts from,
                // and every square's start colour equals where it ended, so after the 120-tick
                // fade the squares simply hold until the next flip.
                val phase = if (tick % 1000 >= 500) 1 else 0
                val fade = if (tick % 500 < 120) (tick % 500) * 255 / 120 else 255  // cross over smoothly
                for (i in 0 until count) {
                    val side = ((i / sq) and 1) xor phase
                    val from = if (side == 0) colourA else colourB
                    val to = if (side == 0) colourB else colourA
                    out[i] = blend(from, to, fade)
                }
            }

            71 -> { // Rainbow comet — comet with a full rainbow tail
                val tail = max(6, count / 4)
                // The head wraps over count + tail, so the tail leaves the strip before the comet
                // restarts at index 0.
                val head = (tick / 6) % (count + tail)
                for (i in 0 until count) {
                    val o = head - i
                    // Along the tail the hue steps 6 per light, plus time. Brightness falls
                    // linearly to near 0 at the tail's end.
                    out[i] = if (o in 0 until tail) hsv(o * 6 + tick / 10, 255, 255 - o * 255 / tail) else 0
                }
            }

            72 -> { // Ocean plasma — plasma swirl in the ocean palette
                for (i in 0 until count) {
                    // The average of two sines moving in opposite directions, plus a slow offset,
                    // walks through OCEAN, wrapping at 256.
                    val v = (sin8(i * 7 + tick / 6) + sin8(i * 3 - tick / 9)) / 2
                    out[i] = fromPalette(OCEAN, (v + tick / 50) and 255)
                }
            }

            73 -> { // Party — noise-driven party-palette flow
                // Noise along the strip, plus a steady offset, cycles the party palette. The
                // offset wraps every 5120 ticks.
                for (i in 0 until count) out[i] = fromPalette(PARTY, (noise(i * 25, tick / 2) + tick / 20) and 255)
            }

            74 -> { // Forest — green waves drifting
                // Noise indexes FOREST directly at brightness 200. With no offset, the colours
                // move only as the noise changes.
                for (i in 0 until count) out[i] = fromPalette(FOREST, noise(i * 20, tick / 4), 200)
            }

            75 -> { // Lava flow — thick noise, hot palette
                // tick / 3 is added to the noise x as well as y, so the pattern drifts along the
                // strip while it changes.
                for (i in 0 until count) out[i] = fromPalette(LAVA, noise(i * 15 + tick / 3, tick / 8))
            }

            76 -> { // Clouds — soft whites and blues drifting
                // Slow noise, changing every 10 ticks, picks the cloud colours.
                for (i in 0 until count) out[i] = fromPalette(CLOUD, noise(i * 10, tick / 10))
            }

            77 -> { // Sunset sky — orange to deep blue gradient, slow shift
                // i * 220 / count spans most of the palette without reaching the wrap, and the
                // slow sine adds up to 31. min keeps the index at most 255.
                for (i in 0 until count) out[i] = fromPalette(DUSK, min(255, i * 220 / count + sin8(tick / 30) / 8), 230)
            }

            78 -> { // Aurora waves — interfering waves in the aurora palette
                for (i in 0 until count) {
                    // The product of two sines sets brightness, with a floor of 20 and capped at
                    // 255. The colour comes from separate noise, so light and hue move
                    // independently.
                    val a = sin8(i * 5 + tick / 7)
                    val b = sin8(i * 3 - tick / 11)
                    val v = scale8(a, b)
                    out[i] = fromPalette(AURORA, noise(i * 8, tick / 9), min(255, v + 20))
                }
            }

            79 -> { // Disco — random saturated blocks flashing on the beat
                // Every 420 ticks a new beat reseeds the hash, giving each block a new hue.
                // Brightness falls from 255 to about 76 within each beat.
                val block = max(3, count / 16)
                val beat = tick / 420
                val phase = tick % 420
                val flash = 255 - phase * 180 / 420   // hard hit, quick decay
                for (i in 0 until count) out[i] = hsv(hash8(i / block, beat), 255, flash)
            }

            80 -> { // Spectrum bars — eight bars with independent movement
                out.fill(0, 0, count)
                // Eight bars of seg lights each. Each bar's height is the average of two sines
                // with bar-specific rates, scaled to 0..seg. Any lights past 8 * seg stay black.
                val bars = 8
                val seg = max(1, count / bars)
                for (b in 0 until bars) {
                    val h = (sin8(tick / (5 + b) + b * 40) + sin8(tick / (9 + b * 2))) / 2  // two movements overlapped
                    val height = h * seg / 255
                    for (i in 0 until seg) {
                        val p = b * seg + i
                        if (p >= count) break
                        out[p] = if (i < height) {
                            // The topmost lit light of each bar is white, and the rest take the
                            // bar's fixed hue.
                            if (i == height - 1) 0xFFFFFF else hsv(b * 32, 255, 255)  // bright cap
                        } else 0
                    }
                }
            }

            81 -> { // VU meter — one bar, settling level with peak hold
                // The level averages three sines, is squared, and is raised by 30, so at least 30
                // / 255 of the strip stays lit. Zones are fixed by position: green below 150/255
                // of the strip, amber up to 210, and red above.
                val lvl = (sin8(tick / 7) + sin8(tick / 11) + sin8(tick / 23)) / 3
                val level = (scale8(lvl, lvl) + 30) * count / 255
                // The peak marker follows a slower sine. It is drawn white after the bar, so it
                // shows even above the current level.
                val peak = min(255, sin8(tick / 31) + 20) * count / 255
                for (i in 0 until count) {
                    val zone = i * 255 / count
                    out[i] = if (i < level) (if (zone < 150) 0x00DC00 else if (zone < 210) 0xFFB400 else 0xFF0000) else 0
                }
                if (peak in 1..count) out[peak - 1] = 0xFFFFFF
            }

            82 -> { // Ping pong — a single bouncing ball with two lit walls
                out.fill(0, 0, count)
                // The ball follows a plain triangle wave, so it moves at constant speed and turns
                // sharply at the ends. Its hue jumps 64 steps every 1024 ticks.
                val pos = lin(triwave8(tick / 4), count)
                val tail = max(1, count / 60)    // ball radius
                blob(out, count, pos, tail, hsv((tick / 1024) * 64, 255, 255))
                // Grey is added to three lights at each end. On strips of five or fewer lights,
                // the two walls overlap and add twice.
                for (w in 0 until min(3, count)) {  // walls
                    out[w] = add(out[w], 0x282828)
                    out[last - w] = add(out[last - w], 0x282828)
                }
            }

            83 -> { // Pendulum wave — six swings drifting in and out of phase
                out.fill(0, 0, count)
                for (p in 0 until 6) {
                    // The periods are 60000 / 51 down to 60000 / 56, that is 1176 down to 1071
                    // ticks. The small differences make the swings drift apart and back together.
                    val period = 60000 / (51 + p)
                    val angle = (tick % period) * 2 * PI / period
                    val swing = sin(angle).toFloat()
                    // x swings around the middle by count / 2 - 2 either way, keeping the blob
                    // about two lights from the ends.
                    val x = count / 2 + (swing * (count / 2 - 2)).toInt()
                    blob(out, count, x, max(1, count / 80), hsv(p * 40, 240, 255))
                }
            }

            84 -> { // Double helix — two strands twisting around each other
                for (i in 0 until count) {
                    // a and b are mirror images of one another, so each light shows whichever
                    // strand is brighter. The strands swap where the sine crosses 128.
                    val a = sin8(i * 8 + tick / 4)
                    val b = 255 - a
                    var c = if (a > b) scaled(colourA, a) else scaled(colourB, b)
                    // Every eighth light near a crossing point, where a and b differ by less than
                    // 60, gets grey added as a rung.
                    if (i % 8 == 0 && abs(a - b) < 60) c = add(c, 0x3C3C3C)  // rung
                    out[i] = c
                }
            }

            85 -> { // Zipper — zipping in from both ends and closing
                // z rises and falls from 0 to count on an eased triangle wave. colourA grows from
                // index 0 and colourB from the far end. Past the middle they overlap and alternate
                // light by light.
                val z = ease(triwave8(tick / 14)) * count / 255
                for (i in 0 until count) {
                    val la = i < z
                    val ra = i >= count - z
                    out[i] = when {
                        la && ra -> if (i and 1 == 0) colourB else colourA  // crossed zippers overlap
                        la -> colourA
                        ra -> colourB
                        else -> 0
                    }
                }
            }

            86 -> { // Thunderstorm — dark clouds; lightning flashes around a random spot
                // Each 1500-tick window is hashed. Windows with a hash above 120 are stormy and
                // flash at ticks 0 to 59 and 121 to 159, and those above 200 also flash at 261 to
                // 299. The flash centre is hashed per window.
                val batt = tick / 1500
                val pattern = tick % 1500
                val stormy = hash8(batt, 90) > 120
                val center = lin(hash8(batt, 91), count)
                val reach = max(4, count / 4)
                val flash = stormy && (pattern < 60 || pattern in 121..159 ||
                        (hash8(batt, 90) > 200 && pattern in 261..299))
                for (i in 0 until count) {
                    val cloud = scale8(noise(i * 12, tick / 6), 40)
                    // The cloud background is noise scaled to 40 on blue, with red and green at a
                    // third of it.
                    var c = rgb(cloud / 3, cloud / 3, cloud)
                    if (flash) {
                        val dist = i - center
                        if (abs(dist) < reach) {
                            // The flash is brightest at the centre and falls linearly to nothing
                            // at reach lights.
                            val glow = soft(dist, reach)
                            c = add(c, scaled(0xDCDCFF, glow))
                        }
                    }
                    out[i] = c
                }
            }

            87 -> { // Candy cane — two-colour bands, barber-pole movement
                val stripe = max(3, count / 20)
                val off = tick / 30
                for (i in 0 until count) {
                    // Stripes of stripe lights alternate colours, and the pattern steps one light
                    // every 30 ticks.
                    val band = ((i + off) / stripe) and 1
                    out[i] = if (band != 0) colourA else colourB
                }
            }

            88 -> { // Rainbow sparkle — rainbow dimly lit, semi-random flashes to white
                val seed = tick / 50
                for (i in 0 until count) {
                    // The seed changes every 50 ticks. Each window, lights whose hash exceeds 248
                    // flash white, and the rest show the moving dim rainbow.
                    out[i] = if (hash8(i, seed) > 248) 0xFFFFFF
                    else hsv(i * 255 / count + tick / 20, 255, 160) // dim rainbow body
                }
            }

            89 -> { // Fairy lights — sparse warm/colour bulbs twinkling
                for (i in 0 until count) {
                    if (i % 4 != 0) { out[i] = 0; continue }  // only every 4th light on
                    val h = hash8(i, 17)
                    // Each lit bulb has its own sine rate (divisor 10 to 25) and phase. The sine
                    // is scaled to 165, so brightness runs from 90 to 255.
                    val g = scale8(sin8(tick / ((h and 15) + 10) + h), 165)
                    // Bulbs whose hash is a multiple of 5 take a hue from the hash. All others are
                    // warm.
                    val c = if (h % 5 != 0) 0xFF963C else hsv(h * 3, 200, 255) // warm mostly, some colour
                    out[i] = scaled(c, 90 + g)
                }
            }

            90 -> { // Galaxy — swirling dark nebula with twinkling bright stars
                for (i in 0 until count) {
                    val n = noise(i * 12, tick / 12)
                    // The nebula colour comes from slow noise through GALAXY at 120. Lights whose
                    // hash exceeds 225 also carry a glinting white star on their own schedule.
                    val base = fromPalette(GALAXY, n, 120) // dark nebula body
                    val h = hash8(i, 33)
                    val star = glint(tick / ((h and 7) + 8) + h)
                    out[i] = if (h > 225) add(base, scaled(0xFFFFFF, star)) else base // occasional star
                }
            }

            91 -> { // Neon sign — glowing segments that flicker on and off
                val seg = max(4, count / 10)
                val flick = tick / 150
                for (i in 0 until count) {
                    // A segment goes dark when its hash for the current 150-tick window exceeds
                    // 242. It also goes dark during the first half of each 300 ticks when its hash
                    // for the current 2000-tick window exceeds 250, giving a longer blinking
                    // fault.
                    val off = hash8(i / seg, flick) > 242 || (hash8(i / seg, tick / 2000) > 250 && tick % 300 < 150)
                    // The two end lights of each lit segment are drawn at 150 instead of 255, so
                    // the segments read as separate.
                    val glow = if (off) 15 else if (i % seg == 0 || i % seg == seg - 1) 150 else 255 // dimmer segment ends
                    out[i] = scaled(colourA, glow)
                }
            }

            92 -> { // Traffic — headlights one way, tail lights the other
                out.fill(0, 0, count)
                val nodes = max(3, count / 15)
                for (n in 0 until nodes) {
                    // Odd-numbered cars run toward higher indexes with pale headlights, and even
                    // ones run the other way in red. Each car's speed divisor (5 to 12) and start
                    // come from hash8.
                    val forward = n and 1 != 0
                    val speed = 5 + hash8(n, 100) % 8
                    // Wrapping over count + 12 and subtracting 6 lets each car start and end six
                    // lights past the strip.
                    var carHead = (tick / speed + hash8(n, 101) * 5) % (count + 12) - 6  // head position, may start off-strip
                    if (!forward) carHead = last - carHead  // reverse direction for half the cars
                    val carColour = if (forward) 0xFFF0C8 else 0xFF0000
                    // two small lights per car
                    for (s in 0 until 2) {
                        // The second light sits two lights behind the head in the direction of
                        // travel. For reversed cars, behind means a higher index.
                        val p = carHead + if (forward) -s * 2 else s * 2
                        if (p in 0 until count) out[p] = add(out[p], carColour)
                    }
                }
            }

            93 -> { // Train — a white engine followed by carriages with lit windows
                val length = max(10, count / 4)
                // The head wraps over count + length + 10, so the whole train leaves before it
                // restarts, with a short gap.
                val head = tick / 7 % (count + length + 10)
                for (i in 0 until count) {
                    val o = head - i
                    out[i] = when {
                        o == 0 -> 0xFFFFFF                      // engine nose
                        // Behind the white nose, every sixth light is a dark gap between
                        // carriages. The windows in between alternate between the two colours.
                        o in 1 until length && o % 6 != 0 ->   // windows, gaps between carriages
                            if (o % 2 != 0) scaled(colourA, 200) else scaled(colourB, 230)
                        else -> 0
                    }
                }
            }

            94 -> { // Rainbow wipe — slow colour wipe cycling through the hues
                // Each wipe takes count * 8 ticks. The new hue covers lights up to p, and the
                // previous hue fills the rest. The hue steps 40 per wipe, so the previous one is
                // always 40 behind.
                val hold = count * 8
                val seg = tick / hold
                val p = tick % hold / 8
                val c = hsv(seg * 40, 255, 255)
                val prev = hsv((seg - 1) * 40, 255, 255)
                for (i in 0 until count) out[i] = if (i <= p) c else prev
            }

            95 -> { // Colour steps — chunky rainbow blocks stepping along
                val block = max(4, count / 12)
                val seg = tick / 400
                // Blocks step 20 hue units apart, and every 400 ticks all of them shift by another
                // 20.
                for (i in 0 until count) out[i] = hsv(i / block * 20 + seg * 20, 240, 255)
            }

            96 -> { // Wave of light — a broad travelling wave
                val p1 = lin(triwave8(tick / 10), count)
                // The second peak is 12 triangle steps (120 ticks) behind the first. It is drawn
                // at 60/255 strength as an echo, and the sum is capped at 255.
                val p2 = lin(triwave8(tick / 10 - 12), count)
                val width = max(3, count / 10)
                for (i in 0 until count) {
                    val a = soft(i - p1, width)
                    val b = soft(i - p2, width)
                    out[i] = scaled(colourA, min(255, scale8(a, a) + scale8(scale8(b, b), 60)))
                }
            }

            97 -> { // Glow worms — worms of light crawling both ways
                out.fill(0, 0, count)
                val worms = max(2, count / 20)
                for (w in 0 until worms) {
                    // Each worm has a fixed length (4 to 8), speed divisor (30 to 59) and start.
                    // Odd worms are mirrored to crawl toward index 0, and each tail extends behind
                    // its head.
                    val len = 4 + hash8(w, 110) % 5
                    val speed = 30 + hash8(w, 111) % 30
                    val head = (tick / speed + hash8(w, 112) * 4) % (count + len)
                    val dir = w and 1
                    val h = if (dir != 0) last - head else head
                    for (t in 0 until len) {
                        val p = h + if (dir != 0) t else -t
                        if (p !in 0 until count) continue
                        // Brightness falls from 255 at the head to 255 - 200 * (len - 1) / len at
                        // the tail end.
                        out[p] = add(out[p], scaled(colourA, 255 - t * 200 / len))
                    }
                }
            }

            98 -> { // Alternate — two colours breathing in turn in bands
                val block = max(1, count / 8)
                for (i in 0 until count) {
                    // Bands of count / 8 lights alternate colours. Adding 128 to odd bands puts
                    // them half a cycle out of step, so one colour is bright while the other is
                    // dim.
                    val c = ((i / block) and 1) != 0
                    val p = (tick / 16 + if (c) 128 else 0)
                    out[i] = scaled(if (c) colourA else colourB, 30 + scale8(ease(triwave8(p)), 225))
                }
            }

            99 -> { // Mosaic — each light fading to a new colour on its own clock
                for (i in 0 until count) {
                    // Each light's clock is offset by hash8(i) * 20. A 1500-tick segment holds one
                    // hue, chosen by hashing the light with the segment number.
                    val x = hash8(i) * 20 + tick
                    val seg = x / 1500
                    val m = x % 1500 * 255 / 1500
                    val c0 = hsv(hash8(i, seg), 230, 255)
                    val c1 = hsv(hash8(i, seg + 1), 230, 255)
                    // The colour holds while m is below 200, then blends over about 55 steps. At m
                    // = 228 the amount is 28 * 255 / 55 = 129. The next segment starts from c1, so
                    // the change is seamless.
                    out[i] = blend(c0, c1, if (m < 200) 0 else (m - 200) * 255 / 55)
                }
            }

            100 -> { // Centre bloom — light grows from the middle to both ends, holds, then shrinks
                // In a 4200-tick cycle: grow for 1600 ticks, hold for 1000, shrink for 1400, then
                // dark for 200. phase is the half-width. Its full value of halfCount + 1.5 makes
                // sure the end lights are fully covered.
                val ctr = halfLast
                val p = tick % 4200
                val phase = when {          // growth, hold, shrink, pause
                    p < 1600 -> easeOut(p / 1600f) * (halfCount + 1.5f)
                    p < 2600 -> halfCount + 1.5f
                    p < 4000 -> (halfCount + 1.5f) * (1f - easeIn((p - 2600) / 1400f))
                    else -> 0f
                }
                val moving = p < 1600 || p in 2600 until 4000
                for (i in 0 until count) {
                    val dist = abs(i - ctr)
                    // The colour depends on distance from the centre: colourA in the middle,
                    // blending to colourB at the ends.
                    val c = blend(colourA, colourB, toU8(dist / max(1f, halfCount)))
                    var v = c
                    // cover gives the edge lights partial brightness, so the spread looks smooth
                    // rather than jumping a light at a time.
                    v = scaled(v, toU8(cover(i, ctr - phase, ctr + phase)))
                    if (!moving) {     // quiet shimmer while holding
                        // During the hold, brightness shimmers from 210 to 255 along a moving
                        // sine.
                        val b = scale8(sin8(i * 6 + tick / 6), 45)
                        v = scaled(v, 210 + b)
                    }
                    if (moving && phase > 0.5f) {    // bright edge while moving
                        // While moving, lights within 2.5 of the edge get warm white added, up to
                        // 0.8 of full at the edge itself.
                        val heat = (1f - abs(dist - phase) / 2.5f) * 0.8f
                        v = add(v, scaled(0xFFF0DC, toU8(heat)))
                    }
                    out[i] = v
                }
            }

            101 -> { // Curtain — a bar of colour opening from the middle and closing again
                val ctr = halfLast
                // A 5200-tick cycle: opening for 1800 ticks, fully open for 1600, closing for
                // 1800. The bar's half-width runs to halfCount + 1 so the strip is fully covered
                // when open.
                val p = tick % 5200
                val phase = when {
                    p < 1800 -> easeInOut(p / 1800f) * (halfCount + 1)
                    p < 3400 -> halfCount + 1f
                    else -> (1f - easeInOut((p - 3400) / 1800f)) * (halfCount + 1f)
                }
                for (i in 0 until count) {
                    val inside = cover(i, ctr - phase, ctr + phase) // 1 inside the bar, 0 outside
                    // The backdrop is a fixed pattern of colourB from 70 to 190 that does not
                    // move. The bar is blended over it according to coverage.
                    val backdrop = scaled(colourB, 70 + scale8(sin8(i * 28), 120))
                    out[i] = blend(backdrop, colourA, toU8(inside))
                }
            }

            102 -> { // Edge to edge — a bright head fills the strip, then clears it
                // A 3800-tick cycle: fill for 1600 ticks, hold full for 500, clear for 1400, then
                // dark for 300.
                val p = tick % 3800
                out.fill(0, 0, count)
                val lastCtr = countF - 1f
                when {
                    p < 1600 -> {      // fill
                        // x runs from -1.5 to the last light + 1.5, so the white head enters and
                        // leaves beyond the ends instead of stopping on them.
                        val x = easeInOut(p / 1600f) * (lastCtr + 3f) - 1.5f
                        for (i in 0 until count) out[i] = scaled(colourA, toU8(cover(i, -1f, x)))
                        aaDot(out, count, x, 1.2f, 0xFFFFFF)
                    }
                    p < 2100 -> out.fill(colourA, 0, count)
                    p < 3500 -> {      // clear
                        val x = easeInOut((p - 2100) / 1400f) * (lastCtr + 3f) - 1.5f
                        // Clearing uses the same sweep inverted. Lights behind x go dark, and a
                        // dimmer head marks the edge.
                        for (i in 0 until count) out[i] = scaled(colourA, toU8(1 - cover(i, -1f, x)))
                        aaDot(out, count, x, 1f, scaled(colourA, 180))
                    }
                }
            }

            103 -> { // Meet in the middle — two fronts close in and flash to white
                val ctr = halfLast
                val p = tick % 3200
                // Both fronts speed up (easeIn) toward the centre over 1400 ticks. After that,
                // head stays at halfLast until the cycle ends at 3200.
                val head = halfLast * (if (p < 1400) easeIn(p / 1400f) else 1f)
                val la = head + 0.5f       // left front's right edge
                val ra = lastF - head - 0.5f   // right front's left edge
                for (i in 0 until count) {
                    out[i] = add(
                        scaled(colourA, toU8(cover(i, -1f, la))),
                        scaled(colourB, toU8(cover(i, ra, countF)))
                    )
                }
                if (p >= 1400) {   // collision blast: expanding white glow, fading
                    // t runs from 0 to 1 over 1800 ticks. The white glow reaches 0 at t of about
                    // 0.71, and radius eases out to halfCount + 2.
                    val t = (p - 1400) / 1800f
                    val radius = easeOut(t) * (halfCount + 2)
                    val glow = toU8(1f - t * 1.4f)
                    val tintBase = blend(colourA, colourB, 128)
                    for (i in 0 until count) {
                        val dist = abs(i - ctr)
                        // Lights inside the radius are blended by up to 160 toward the midpoint of
                        // the two colours.
                        var v = blend(out[i], tintBase, (cover(i, ctr - radius, ctr + radius) * 160).toInt())
                        val ring = (1f - dist / max(2f, radius * 0.6f)).let { toU8(it) }
                        v = add(v, scaled(0xFFFFFF, scale8(glow, ring)))
                        out[i] = v
                    }
                    // The last 300 ticks fade everything to black. At p = 3050 the scale is 255 -
                    // 150 * 255 / 300 = 128.
                    if (p > 2900) for (i in 0 until count)
                        out[i] = scaled(out[i], 255 - (p - 2900) * 255 / 300)   // fade out
                }
            }

            104 -> { // Supernova — a star runs to the middle, shivers, then blasts outwards
                val ctr = halfLast
                val p = tick % 5200
                // Every branch draws on the previous frame dimmed, so the moving parts leave
                // trails. keep = true takes the brighter value instead of adding.
                fadeBy(60)
                when {
                    p < 1800 -> {      // star running in with a short trail
                        // Over 1800 ticks the star decelerates from index 0 to the centre. Five
                        // smaller dots follow at 0.8-light spacing, getting dimmer.
                        val r = easeOut(p / 1800f) * ctr
                        aaDot(out, count, r, 1f, colourA, keep = true)
                        for (i in 1..5) aaDot(out, count, r - i * 0.8f, 0.6f, scaled(colourA, 150 - i * 25), keep = true)
                    }
                    p < 2500 -> {      // shivering core, growing and whitening
                        // k runs from 0 to 1 over 700 ticks. The core jitters up to 0.6k lights
                        // from the centre, grows in radius from 1 to 3.5, and turns up to 0.8 of
                        // the way to white.
                        val k = (p - 1800) / 700f
                        val core = ctr + sin(p * 0.25f) * 0.6f * k
                        aaDot(out, count, core, 2.5f * k + 1f, blend(colourA, 0xFFFFFF, toU8(k * 0.8f)), keep = true)
                    }
                    else -> {          // flash, expanding shell, then fade out
                        // q runs from 0 to 1 over 2700 ticks. The blast radius is at full size by
                        // q = 0.625 because of the 1.6 factor. The core is full for the first 8%
                        // and then fades from 0.7. The shell thins away by q = 2/3.
                        val q = (p - 2500) / 2700f
                        val rad = easeOut(1.6f * q) * (4 + halfCount)
                        val a = if (q < 0.08f) 255 else toU8((1f - q) * 0.7f)
                        for (i in 0 until count) {
                            val d = abs(i - ctr)
                            val core = scaled(colourA, if (d < rad) a else 0)
                            val shell = (1f - abs(d - rad) / 2f) * (1f - 1.5f * q)
                            out[i] = brighter(out[i], add(core, scaled(0xFFFAE6, toU8(shell))))
                        }
                        val t = p - 2500f
                        for (i in 0 until 10) {   // sparks flying out, dimming to nothing
                            val dir = if (i and 1 != 0) 1 else -1
                            // Ten sparks in alternating directions. Each speed, from 0.5 to 1.5,
                            // comes from a seed that changes every 5200-tick cycle, so each blast
                            // scatters differently. They travel for 1400 ticks and dim to nothing
                            // at 2000.
                            val speed = hash8(i, tick / 5200 + 150) / 255f + 0.5f
                            aaDot(out, count, dir * easeOut(t / 1400f) * speed * halfCount + ctr, 0.6f,
                                scaled(if (i % 3 != 0) colourA else 0xFFFFFF, toU8(1f - t / 2000f)), keep = true)
                        }
                    }
                }
            }

            105 -> { // Collision — two points slam in the middle, shock, scatter
                // This float last shadows render's Int last inside this branch only.
                val last = lastF
                val ctr = halfLast
                val p = tick % 3400
                val cycle = tick / 3400   // fresh sparks each repeat
                fadeBy(70)
                when {
                    p < 1300 -> {
                        // For 1300 ticks the two dots accelerate in from the ends toward the
                        // centre.
                        val x = ctr * easeIn(p / 1300f)
                        aaDot(out, count, x, 1f, colourA, keep = true)
                        aaDot(out, count, last - x, 1f, colourB, keep = true)
                    }
                    p < 2900 -> {
                        val m = p - 1300
                        val f = m / 1600f
                        // The flash covers the first 12% of the scatter phase, 192 ticks. It
                        // widens as 3 + 40f lights while dimming, so at f = 0.06 it is 5.4 lights
                        // wide at half strength.
                        if (f < 0.12f) {   // shock: brief flash at the centre
                            val a = (1f - f / 0.12f)
                            for (i in 0 until count) out[i] = brighter(out[i], scaled(0xFFFFFF, toU8((1f - abs(i - ctr) / (3f + 40f * f)) * a)))
                        }
                        for (s in 0 until 12) {   // sparks fly out and cool
                            val dir = if (s and 1 != 0) 1 else -1
                            // Twelve sparks alternate directions. Each speed, from 0.35 to 1.0,
                            // and colour mix come from seeds tied to cycle, so every repeat
                            // scatters differently. They cool as f rises, and from 2900 to 3399
                            // only the fade runs.
                            val speed = 0.35f + hash8(s, cycle + 120) / 255f * 0.65f
                            val x = ctr + dir * easeOut(f) * speed * (2 + halfCount)
                            val heat = toU8(1f - f)
                            aaDot(out, count, x, 0.6f, scaled(blend(colourA, colourB, hash8(s, cycle + 121)), heat), keep = true)
                        }
                    }
                }
            }

            106 -> { // Gravity drops — blocks fall under gravity, bounce, pile up, then the strip flashes
                val rowLen = min(count, 30)
                // There are rowLen blocks (at most 30), each spacing lights long. The topmost rest
                // position equals gap, so the last block starts where it lands and has no fall.
                val spacing = countF / rowLen                    // block size and step between resting places
                val gap = countF - spacing                       // drop height: the top resting place
                // With this gravity, a fall through the full strip height takes sqrt(2 * count /
                // grav) = sqrt(810000) = 900 ticks, whatever the count.
                val grav = countF * 2f / 810_000f
                val dropInterval = 700
                val dropTime = rowLen * dropInterval
                val cycle = dropTime + 1800
                val p = tick % cycle
                if (p < dropTime + 1200) {  // drop + hold phase
                    out.fill(0, 0, count)
                    for (row in 0 until rowLen) {
                        val t = (p - row * dropInterval).toFloat()
                        if (t < 0f) break  // block not released yet; all later ones too
                        val rowStart = row * spacing  // resting position for this block
                        // The time to land comes from the free-fall distance gap - rowStart.
                        // max(0, ...) keeps sqrt away from negative values caused by float error.
                        val tLand = sqrt(max(0f, 2 * (gap - rowStart) / grav))  // free-fall time to the rest
                        val vImpact = grav * tLand                              // impact speed
                        val landed = t >= tLand
                        // fall, then two shrinking bounces, then rest
                        val fBounce = if (!landed) {
                            gap - grav * 0.5f * t * t
                        } else {
                            var up = t - tLand
                            // The first bounce leaves at 0.4 of the impact speed and lasts 0.8 * v
                            // / g ticks. The second leaves at 0.16 and lasts 0.32 * v / g. The
                            // height in each is the usual rise minus half g t squared.
                            val tUp = 0.8f * vImpact / grav                     // first bounce
                            if (up < tUp) {
                                vImpact * 0.4f * up + rowStart - grav * 0.5f * up * up
                            } else {
                                up -= tUp
                                if (up < 0.32f * vImpact / grav) vImpact * 0.16f * up + rowStart - grav * 0.5f * up * up
                                else rowStart                                   // settled
                            }
                        }
                        val settled = landed && fBounce <= rowStart + 0.01f
                        // Settled blocks get brighter higher up, from 150 to just under 250.
                        // Falling or bouncing blocks are drawn paler.
                        val rowColour = if (settled) scaled(colourA, row * 100 / rowLen + 150) else blend(colourA, 0xFFFFFF, 140)  // moving blocks paler
                        val top = fBounce + spacing
                        val lo = max(0, fBounce.toInt() - 1)
                        val hi = min(last, top.toInt() + 1)
                        // cover draws the block's fractional ends. lo and hi widen the range by a
                        // light each way and keep it on the strip.
                        for (i in lo..hi) out[i] = add(out[i], scaled(rowColour, toU8(cover(i, fBounce - 0.5f, top - 0.5f))))
                    }
                } else {  // flash phase: whole strip washes from pale colour down to black
                    // After the drops and a 1200-tick hold, the strip washes from pale colourA to
                    // black over the last 600 ticks.
                    out.fill(scaled(blend(colourA, 0xFFFFFF, 120), 255 - (p - dropTime - 1200) * 255 / 600), 0, count)
                }
            }

            107 -> { // Spring — a block leaps to a new rest and settles with decaying swings
                val hold = 1900
                val seg = tick / hold
                val phase = (tick % hold) / 1000f
                val segSize = max(2f, countF / 7f)
                // Each 1900-tick segment moves from one hashed rest to the next. newRest hashes
                // seg + 1, so the next segment starts exactly where this one settles.
                val startRest = hash8(seg, 130) / 255f * (countF - segSize)
                val newRest = hash8(seg + 1, 130) / 255f * (countF - segSize)
                // A damped cosine response. At phase 0 the factor is 0. It overshoots most near
                // phase 0.314, by about 18% of the jump, and has almost fully settled by 1.9.
                val fStart = startRest + (newRest - startRest) * (1f - exp(-5.5f * phase) * cos(10f * phase))  // damped overshoot
                val col = scaled(colourB, 18)
                // The block is segSize lights long, with anti-aliased ends, blended over a dim
                // colourB background.
                for (i in 0 until count) out[i] = blend(col, colourA, toU8(cover(i, fStart - 0.5f, fStart + segSize - 0.5f)))
            }

            108 -> { // Accelerator — a comet that speeds up and brakes, stretching with speed, alternating direction
                val hold = 2600
                val seg = tick / hold
                // Each 2600-tick pass eases from one end to the other. Odd passes run backwards,
                // so the comet alternates direction.
                val phase = (tick % hold) / hold.toFloat()
                val end = countF - 1f
                val eased = easeInOut(phase)
                val reverse = seg and 1 != 0
                val center = if (reverse) end - eased * end else end * eased
                // The length is phase * (1 - phase) * count + 1. It peaks at count / 4 + 1 at
                // mid-pass, when the eased motion is fastest, and shrinks to 1 at each end.
                val len = phase * (1f - phase) * countF + 1f  // longest at top speed
                val dir = if (reverse) -1 else 1
                for (i in 0 until count) {
                    // Positive trail is behind the head and negative is ahead. The front fades in
                    // over 1.5 lights, and the tail fades linearly to 0 at len. Within one light
                    // of the head, up to 0.86 white is mixed in.
                    val trail = (center - i) * dir  // >0 behind the head, <0 ahead
                    out[i] = if (trail < -1.5f || trail > len) 0
                    else blend(
                        scaled(colourA, toU8(if (trail < 0f) clamp01(trail / 1.5f + 1f) else 1f - trail / len)),
                        0xFFFFFF,
                        if (trail < 1f) toU8((1f - abs(trail)) * 0.86f) else 0  // white-hot head
                    )
                }
            }

            109 -> { // Shockwave — two bursts from the centre, each expanding with a bright leading edge
                val ctr = halfLast
                out.fill(0, 0, count)
                for (b in 0 until 2) {
                    // Two bursts, half a 1600-tick cycle apart. radius eases out to halfCount + 6
                    // so the front passes beyond the ends. The front widens from 1.5 to 6.5 lights
                    // and shifts from white to colourA.
                    val t = (800 * b + tick) % 1600
                    val f = t / 1600f
                    val radius = easeOut(f) * (halfCount + 6)
                    val glow = 1f - f
                    val width = 1.5f + 5f * f
                    val charge = blend(0xFFFFFF, colourA, toU8(f))
                    for (i in 0 until count) {
                        val dist = abs(i - ctr)
                        var v = out[i]
                        // The squared glow makes the front fade quickly. Brightness falls linearly
                        // with distance from radius over width.
                        val leadEdge = scaled(charge, toU8(glow * glow * (1f - abs(dist - radius) / width)))
                        v = add(v, leadEdge)                                 // the wave front
                        if (dist < radius)                                  // glow inside the front
                            // Behind the front, colourB glows at up to half strength. It is
                            // strongest at the centre and gone 0.6 * halfCount behind the front.
                            v = add(v, scaled(colourB, toU8(glow * glow * (1f - (radius - dist) / (0.6f * halfCount)) * 0.5f)))
                        out[i] = v
                    }
                }
            }

            110 -> { // Fountain — drops shoot up from the centre, arc and fall with gravity, mirrored each way
                val ctr = halfLast
                fadeBy(45)
                // Gravity is set so that a drop with h = 1 peaks at px = 700, at 0.5 * g * 700^2 =
                // halfCount, exactly the half strip. A drop with h = 0.55 peaks at 0.3 of that.
                val g = halfCount * 2f / 490_000f   // gravity
                for (i in 0 until 16) {
                    // Each of 16 drops has its own life (1400 to 2165 ticks) and offset. Only the
                    // first 1400 ticks are flight, and the rest is a pause.
                    val life = 1400 + hash8(i, 140) * 3
                    val yt = (40 * hash8(i, 141) + tick)
                    val px = (yt % life).toFloat()
                    if (px >= 1400f) continue
                    val dir = i and 1
                    val cycle = yt / life
                    // h is rehashed each cycle, so every launch of a drop reaches a different
                    // height. o becomes negative once the drop falls back past the nozzle, and
                    // then it is skipped.
                    val h = 0.55f + 0.45f * (hash8(cycle + i * 7, 142) / 255f)
                    val o = h * g * 700f * px - 0.5f * g * px * px  // distance from the centre along the arc
                    if (o < 0f) continue
                    val off = if (dir == 0) -o else o
                    val wx = ctr + off  // even drops go left, odd ones right
                    val col = hsv(hash8(i, 143) + tick / 40, 200, 255)
                    aaDot(out, count, wx, 0.6f, col, keep = true)
                }
                aaDot(out, count, ctr, 1f, 0x505078, keep = true)   // nozzle
            }

            111 -> { // Lightning bolt — a leader streaks across, a flickering strike, then afterglow
                // A 2400-tick cycle. Odd strikes start the leader from the far end.
                val strike = tick / 2400
                val t = tick % 2400
                val side = strike and 1 != 0  // which end the leader starts from
                for (i in 0 until count) {
                    val n = scale8(noise(i * 10, tick / 5), 22)
                    // faint bluish clouds
                    out[i] = rgb(n / 3, n / 3, n)
                }
                if (t < 160) {  // leader streaking across
                    // For 160 ticks the leader's reach grows across the strip. Lights behind it
                    // whose hash exceeds 90 light up, and the hash is rerolled every 20 ticks so
                    // the path crackles.
                    val fill = (t / 160f) * countF
                    for (i in 0 until count) {
                        if (i >= fill) continue
                        if (hash8(i, strike * 7 + t / 20) > 90) {
                            val p = if (side) last - i else i
                            out[p] = add(out[p], 0x7878C8)
                        }
                    }
                } else if (t < 520) {  // flickering strike
                    val u = t - 160
                    // Inside the strike window, flashes come at offsets 0 to 59, 121 to 169 and
                    // 261 to 299. Each light gets a fixed blue-white from 180 to 243 on red and
                    // green.
                    if (u < 60 || u in 121..169 || u in 261..299) {
                        for (i in 0 until count) {
                            val v = 180 + (hash8(i, strike) and 0x3F)
                            out[i] = add(out[i], rgb(v, v, 0xFF))
                        }
                    }
                } else if (t < 1400) {  // afterglow
                    val ua = t - 520
                    // From tick 520 to 1400 a violet afterglow fades from 255 to 0. The remaining
                    // 1000 ticks show only clouds.
                    val glow = 255 - ua * 255 / 880
                    for (i in 0 until count) out[i] = add(out[i], scaled(0x3C1E8C, glow))
                }
            }

            112 -> { // Centre breath — a glow swelling out from the middle and back
                // phase breathes from 0 to 1 on an eased triangle. reach goes from 12% to 100% of
                // half the strip.
                val phase = easeInOut(triwave8(tick / 16) / 255f)
                val reach = (0.88f * phase + 0.12f) * halfCount
                for (i in 0 until count) {
                    val d = abs(i - halfLast) / max(1f, reach)
                    // Brightness falls as 1 - d squared across the glow, times a peak from 120 to
                    // 255 that rises with phase. Lights outside the reach are black.
                    out[i] = if (d >= 1f) 0
                    else scaled(colourA, ((1f - d * d) * (120 + 135 * phase)).toInt())
                }
            }

            113 -> { // Ping-pong fill — a ball bounces to the far end and back, each return adding a block
                val minR = min(count, 30)
                // There are minR blocks (at most 30) of seg lights each. The ball moves count /
                // 800 lights per tick, so a trip out and back along the whole strip takes 1600
                // ticks.
                val seg = countF / minR                  // block size
                val compress = countF / 800f             // ball speed
                var cycle = 1200
                // The cycle is the sum of every block's bounce time, plus 1200 ticks for the hold
                // and fade once the strip is full.
                for (i in 0 until minR) cycle += segLen(count, seg, compress, i)
                val tt = tick % cycle
                var idx = 0
                var rowTop = 0
                // Walks the block times until the next one would end after tt. idx is then the
                // number of blocks filled, and rowTop is when the current bounce began.
                while (idx < minR) {
                    val next = rowTop + segLen(count, seg, compress, idx)
                    if (next > tt) break
                    idx++
                    rowTop = next
                }
                val frontD = idx * seg
                if (idx >= minR) {
                    // full: hold, then fade out
                    val since = tt - rowTop
                    // When full, the strip holds for 300 ticks and then fades over 900, ending
                    // exactly at the cycle length.
                    val dd = if (since < 300) 255 else max(0, 255 - (since - 300) * 255 / 900)
                    out.fill(scaled(blend(colourA, colourB, 120), dd), 0, count)
                } else {
                    // blocks filled so far
                    for (i in 0 until count) out[i] = scaled(colourA, toU8(cover(i, -0.5f, frontD - 0.5f)))
                    val gone = tt - rowTop
                    // progress runs from 0 to 1 over this bounce. The ball reaches the far end at
                    // 0.5 and returns to start, the centre of the next block, at 1.
                    val progress = gone.toFloat() / segLen(count, seg, compress, idx)
                    val far = countF - 1f
                    val start = seg * 0.5f + frontD - 0.5f
                    // flash on the newest block
                    if (idx > 0 && gone < 200) for (i in 0 until count)
                        // For 200 ticks the newest block fades from white back to colourA.
                        out[i] = blend(out[i], 0xFFFFFF, toU8(cover(i, frontD - seg - 0.5f, frontD - 0.5f) * (1f - gone / 200f)))
                    // ball out to the far end and back
                    val dot = if (progress < 0.5f) start + (far - start) * progress * 2
                    else far - (far - start) * (progress - 0.5f) * 2
                    aaDot(out, count, dot, 0.9f, 0xFFFFFF)
                }
            }

            114 -> { // Standing wave — waves running in from both ends, meeting and standing still
                val p = tick % 7000
                // k puts 2.5 sine periods along the strip, since 2π / k is 0.4 of count. w is the
                // shared time phase of both waves.
                val k = (5 * PI / max(1, count)).toFloat()
                val w = tick % 1257 * 0.0049985563f
                // Each wave's front advances from its own end and covers the strip after 2500
                // ticks. clamp01(reach - x) gives it a one-light soft front. The last 800 ticks of
                // the 7000 fade out.
                val reach = p / 2500f * (count + 2)
                val fade = if (p > 6200) 1f - (p - 6200) / 800f else 1f
                for (i in 0 until count) {
                    val x = i.toFloat()
                    val fromStart = clamp01(reach - x) * sin(x * k - w)
                    val y = (last - i).toFloat()
                    // Two equal waves running in opposite directions add into a standing wave
                    // where both have arrived. The sign picks the colour, and the magnitude sets
                    // brightness, boosted 1.6 times.
                    val v = (fromStart + clamp01(reach - y) * sin(y * k - w)) * 0.5f
                    out[i] = scaled(if (v >= 0f) colourA else colourB, toU8(abs(v) * fade * 1.6f))
                }
            }

            115 -> { // Laser scan — a beam sweeping to and fro, throwing sparks
                // A small fade keeps long trails. The head follows an eased triangle, so it slows
                // at each end.
                fadeBy(14)
                val head = easeInOut(triwave8(tick / 9) / 255f) * lastF
                val headI = head.toInt()
                // Within three lights of the head, lights whose hash exceeds 150 are brightened.
                // The hash is rerolled every 30 ticks, so sparks flicker around the beam.
                for (i in max(0, headI - 3)..min(last, headI + 3))
                    if (hash8(i, tick / 30) > 150)
                        out[i] = brighter(out[i], scaled(colourA, 140))
                val glow = scaled(colourA, 90)
                aaDot(out, count, head, 2.5f, glow, keep = true)
                aaDot(out, count, head, 0.6f, 0xFFFFFF, keep = true)
            }

            116 -> { // Heart from centre — a double beat pulsing out from the middle
                val ctr = halfLast
                out.fill(0, 0, count)
                // A 1300-tick cycle. Two rings, at 0 and 260 ticks, each expand over 900 ticks to
                // 3 + halfCount and fade as they go, the second at 0.7 strength.
                val cycle = tick % 1300
                for (j in 0 until 2) {
                    val start = if (j == 1) 260 else 0
                    if (cycle < start) continue
                    val glide = (cycle - start) / 900f
                    if (glide > 1f) continue  // this beat has faded
                    val width = (3 + halfCount) * glide
                    val alpha = (1f - glide) * (if (j == 1) 0.7f else 1f) // fades as it runs
                    // A ring is lit within 3 lights of width on either side of the centre, fading
                    // linearly with distance from it.
                    for (i in 0 until count) out[i] = add(out[i], scaled(colourA, toU8((1f - abs(abs(i - ctr) - width) / 3f) * alpha))) // both halves at once
                }
                // the heart at the centre: quick rise, then slow fall
                val core = if (cycle < 120) cycle / 120f
                else if (cycle < 400) 1f - (cycle - 120) / 280f * 0.6f
                else (1f - (cycle - 400) / 900f) * 0.4f
                // The core rises over 120 ticks, falls to 0.4 by tick 400, then fades to 0 exactly
                // at 1300.
                aaDot(out, count, ctr, 2f, scaled(colourA, toU8(core)))
            }

            117 -> { // Bloom chain — flowers of light opening one after another until all is lit
                // round changes every 6400 ticks and reseeds the flower centres, so each loop
                // blooms in new places.
                val round = tick / 6400
                val phase = tick % 6400
                out.fill(0, 0, count)
                for (j in 0 until 12) {
                    // Twelve flowers start 320 ticks apart. The last starts at 3520, and each
                    // grows over 2500 ticks to a radius of count / 5 + 2.
                    val start = j * 320                      // each flower starts a little later
                    if (phase < start) break
                    val centre = hash8(j, round * 3 + 1) / 255f * lastF
                    val radius = easeOut((phase - start) / 2500f) * (countF / 5f + 2)
                    // Flower colours step evenly from colourA (j = 0) to colourB (j = 11).
                    // brighter keeps the larger value where flowers overlap.
                    val c = blend(colourA, colourB, j * 255 / 11)
                    for (i in max(0, (centre - radius - 1f).toInt())..min(last, (centre + radius + 1f).toInt())) {
                        out[i] = brighter(out[i], scaled(c, toU8(radius + 0.5f - abs(i - centre))))
                    }
                }
                if (phase > 3800) {                       // whole strip lights up
                    // From tick 3800, a wash of the mid colour rises over 1200 ticks to 0.85. From
                    // 5200 everything fades to black by the end of the loop.
                    val wash = scaled(blend(colourA, colourB, 128), toU8(min(1f, (phase - 3800) / 1200f) * 0.85f))
                    for (i in 0 until count) out[i] = brighter(out[i], wash)
                }
                if (phase > 5200) {                       // then fades out
                    val fq = 255 - (phase - 5200) * 255 / 1200
                    for (i in 0 until count) out[i] = scaled(out[i], fq)
                }
            }

            118 -> { // Implosion — comets fall in to the middle, then a burst outwards
                val frame = 4400
                val phase = tick % frame
                // A heavy fade leaves short tails behind the comets and the burst.
                fadeBy(80)
                if (phase < 3000) {
                    var landed = 0f
                    for (j in 0 until 6) {
                        // Six comets start 450 ticks apart, and each speeds up into the middle
                        // over 600 ticks. The last arrives at 2850, before the burst at 3000.
                        val tJ = 450 * j
                        if (phase < tJ) break
                        val glide = ((phase - tJ)) / 600f
                        if (glide > 1f) {               // arrived at the middle
                            landed += 1f; continue
                        }
                        var pos = easeIn(glide) * halfLast
                        if ((j and 1) != 0) pos = lastF - pos   // odd comets come from the far end
                        aaDot(out, count, pos, 0.8f, colourA, keep = true)
                    }
                    // the core grows and whitens with each arrival
                    val settle = blend(colourA, 0xFFFFFF, min(255f, landed * 40).toInt())
                    aaDot(out, count, halfLast, 1f + landed * 0.5f, settle, keep = true)
                } else {
                    val hold = phase - 3000
                    val glide = hold / 1400f
                    // The burst radius eases out to halfCount + 3 in the first 700 ticks. It fades
                    // over 1400 ticks, from white at the centre to colourA at its edge.
                    val radius = easeOut(glide * 2f) * (halfCount + 3)
                    val fade = toU8(1f - glide)
                    val eq = halfLast

                    for (i in 0 until count) {
                        val rr = scale8(toU8((cover(i, (eq - radius), (eq + radius)))), fade)
                        out[i] = brighter(out[i], scaled(blend(0xFFFFFF, colourA, toU8(abs(i - eq) / max(1f, radius))), rr))
                    }
                }
            }

            119 -> { // Grand finale — a 22.4 s loop through six of the effects above
                // 22400 is the sum of the slots below: 3800 + 3200 + 5200 + 3200 + 2800 + 4200.
                // Each slot matches its sub-effect's own cycle, or two of Shockwave's 1600-tick
                // cycles.
                val seqT = (time % 22_400).toInt()
                val (sub, start) = when {
                    seqT < 3800 -> 102 to 0
                    seqT < 7000 -> 103 to 3800
                    seqT < 12200 -> 104 to 7000
                    seqT < 15400 -> 109 to 12200
                    seqT < 18200 -> 110 to 15400
                    else -> 100 to 18200
                }
                // Passing seqT - start restarts each sub-effect from its beginning. No slot
                // selects 119, so this recursion goes only one level deep. Sub-effects that fade
                // or trail read out as left by the previous slot.
                render(sub, out, count, (seqT - start).toLong(), real, colourA, colourB, loopMs)
            }

            else -> out.fill(0, 0, count)
        }
    }

    // Maps 0..255 to a light index on a strip of count lights.
    private fun lin(phase: Int, count: Int): Int = if (count > 1) (phase and 255) * (count - 1) / 255 else 0

    /**
     * Ball travel time, in ticks, for filling block i: out from the block's centre to the far end
     * and back. On 60 lights (seg 2, compress 0.075), block 0 gives 2 * 59 / 0.075 + 1 = 1574.
     */
    private fun segLen(count: Int, seg: Float, compress: Float, i: Int): Int =
        (2 * (count - (i + 0.5f) * seg) / compress).toInt() + 1

    // 0 at the start and end of each period, 1 in the middle.
    private fun parab(t: Long, lifetime: Int): Float {
        // u is the position within the current lifetime, from 0 to 1. 4u(1 - u) gives 0 at both
        // ends, 0.75 at u = 0.25, and 1 at u = 0.5.
        val u = (t % lifetime).toInt().toFloat() / lifetime
        return 4f * u * (1f - u)
    }

    // Linear falloff from 255 at distance 0 to 0 at distance spill.
    private fun soft(over: Int, spill: Int): Int {
        // Sign does not matter. spill is at least 1, so the division is safe. soft(3, 10) gives
        // 255 - 76 = 179, and any distance of spill or more gives 0.
        val d = abs(over)
        val w = max(1, spill)
        return if (d >= w) 0 else 255 - d * 255 / w
    }

    /**
     * Adds channel by channel, capping at 255. Inputs outside 24-bit RGB count as black.
     */
    private fun add(a: Int, b: Int): Int {
        val x = clean(a); val y = clean(b)
        return rgb(red(x) + red(y), green(x) + green(y), blue(x) + blue(y))
    }

    /**
     * Adds a soft dot of 2 * half + 1 lights, skipping any off the strip. The falloff over half +
     * 1 is squared. With half = 1, the centre gets 255 and its neighbours get soft(1, 2) = 128,
     * squared to 64.
     */
    private fun blob(out: IntArray, count: Int, pos: Int, half: Int, c: Int) {
        for (d in -half..half) {
            val p = pos + d
            if (p >= 0 && p < count) {
                val f = soft(abs(d), half + 1)
                out[p] = add(out[p], scaled(c, scale8(f, f)))
            }
        }
    }

    // Fire heat cells, kept per output array and stepped on a 16 ms clock.
    private class Heat(n: Int) { val heat = IntArray(n); var at = 0L }
    /**
     * Each output array gets its own fire, so two strips drawn into different arrays don't share
     * heat. Arrays are compared by identity, and the weak keys let an entry go once its array is
     * no longer referenced.
     */
    private val heats = WeakHashMap<IntArray, Heat>()

    private fun heatOf(out: IntArray, n: Int): Heat {
        val h = heats[out]
        // A stored fire is reused only if its size matches n. Changing the strip length starts a
        // fresh, cold fire with its clock at 0.
        if (h != null && h.heat.size == n) return h
        val fresh = Heat(n)
        heats[out] = fresh
        return fresh
    }

    private fun fireStep(h: IntArray, n: Int) {
        // Cooling shrinks as the strip grows. For 60 lights, cool is 550 / 60 + 2 = 11, so each
        // cell loses 0 to 10 heat per step, never going below 0.
        val cool = 550 / max(n, 1) + 2  // length-dependent cooling
        for (i in 0 until n) h[i] = max(0, h[i] - Random.nextInt(cool))
        // Heat rises toward higher indexes. Each cell takes a weighted mix of the two below it.
        // The loop runs downward, so it reads values not yet replaced this step.
        for (i in n - 1 downTo 2) h[i] = ((h[i - 1] + h[i - 2] * 2) / 3)
        // 120 out of every 256 steps, on average, a spark adds 160 to 255 heat (capped at 255) to
        // one cell near the start. For 60 lights, the range is the first 7 cells.
        if (Random.nextInt(256) < 120) {
            val y = Random.nextInt(min(n, min(7, max(1, n / 10 + 3))))
            h[y] = min(255, h[y] + 160 + Random.nextInt(96))
        }
    }

    private fun heatColour(v: Int): Int {
        // Heat 0..255 is compressed to 0..191 and read in thirds of 64, with ramp climbing 0 to
        // 252 within each. Heat 255 gives t = 191, which lands in the top third as rgb(255, 255,
        // 252).
        val t = v * 191 / 255
        val ramp = (t and 0x3F) shl 2
        return when {
            // The top third ramps blue on full red and green. The middle third ramps green on full
            // red, and the bottom ramps red from black.
            t and 0x80 != 0 -> rgb(255, 255, ramp)
            t and 0x40 != 0 -> rgb(255, ramp, 0)
            else -> rgb(ramp, 0, 0)
        }
    }

    /**
     * The same thirds as heatColour with the channel roles turned toward blue: blue first, then
     * green, then red joining at the top.
     */
    private fun iceColour(v: Int): Int {
        val t = v * 191 / 255
        val ramp = (t and 0x3F) shl 2
        return when {
            t and 0x80 != 0 -> rgb(ramp, 255, 255)
            t and 0x40 != 0 -> rgb(0, ramp, 255)
            else -> rgb(0, 0, ramp)
        }
    }

    // Float-position helpers for smooth motion.
    private fun clamp01(x: Float) = if (x < 0f) 0f else if (x > 1f) 1f else x
    /**
     * Keeps the larger value of each channel, so drawing b never darkens a. Inputs outside 24-bit
     * RGB count as black.
     */
    private fun brighter(a: Int, b: Int): Int {
        val x = clean(a); val y = clean(b)
        return rgb(max(red(x), red(y)), max(green(x), green(y)), max(blue(x), blue(y)))
    }
    /**
     * Draws an anti-aliased dot of radius r at fractional position p. Each light gets r + 0.5 - |i
     * - p|, clamped to 0..1. For p = 10.3 and r = 1: light 10 gets 1, light 11 gets 0.8, light 9
     * gets 0.2, and light 12 is skipped. keep takes the brighter value per channel, and otherwise
     * the light is added.
     */
    private fun aaDot(out: IntArray, count: Int, p: Float, r: Float, c: Int, keep: Boolean = false) {
        // lo and hi clamp the range to the strip. A dot wholly off the strip gives an empty range
        // and draws nothing.
        val lo = max(0, floor(p - r - 1f).toInt())
        val hi = min(count - 1, ceil(p + r + 1f).toInt())
        for (i in lo..hi) {
            val f = clamp01(r + 0.5f - abs(i - p))
            if (f <= 0f) continue
            val px = scaled(c, (f * 255).toInt())
            out[i] = if (keep) brighter(out[i], px) else add(out[i], px)
        }
    }
}
