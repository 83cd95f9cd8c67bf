package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

/** Stairlight lookup tables and formatting: colours, modes per install type,
 *  option lists, status text and which cards each mode shows. */
object SK {

    // ── Colour palette ──────────────────────────────────────────
    val COLORS = listOf(
        0xFFAA5A,0xFFD26E,0xFFFFFF,0xFFA040,0xFFA723,0xFFE91C,
        0xFF6B0E,0xFF5D43,0xFFCF86,0xFF5D9D,0xFF0078,0xFF00FF,
        0xDC85FF,0x7800FF,0x4B0082,0x0000FF,0x0050FF,0x0096FF,
        0xAAFFFF,0x00FFFF,0x00FFB4,0x8CFFBB,0x00FF50,0x64FF00
    ).map { Color(0xFF000000 or it.toLong()) }

    /**
     * Index-matched to COLORS, with 24 entries each, so both lists must stay the same length and
     * order.
     */
    val COLOR_NAMES = listOf(
        "Warm White","Soft White","Cool White","Candlelight",
        "Amber","Golden Yellow","Sunset Orange","Coral","Peach","Rose Pink","Hot Pink","Magenta",
        "Lavender","Purple","Indigo","Royal Blue","Ocean Blue","Sky Blue","Ice Blue","Cyan","Turquoise",
        "Mint Green","Emerald Green","Lime Green"
    )

    // ── Mode names ───────────────────────────────────────────────
    //
    // Indexed by mode number; 0 is blank.
    private val MODE_NAMES = listOf(
        "", "Fade Flow", "Color Flow", "Rainbow", "Slide Group",
        "Breathe+Slide", "Soft Fade", "Step by Step", "Hue Step",
        "Group Burst", "Color Burst", "Step + Strip", "Step Only",
        "Follow Me", "Slide + Strip", "Slide Only"
    )

    /** One sentence per mode. */
    private val MODE_HINTS = mapOf(
        1  to "A soft comet runs the strip",
        2  to "A new colour on every walk",
        3  to "A rainbow runs the strip",
        4  to "A group of light slides along",
        5  to "The strip breathes; a group slides on a walk",
        6  to "Every LED fades in softly",
        7  to "Step by step, each step fades in",
        8  to "Step by step in shifting hues",
        9  to "Each step bursts from its centre",
        10 to "Steps burst open, a new colour each walk",
        11 to "Steps light one by one, the railing strip with them",
        12 to "Steps light one by one",
        13 to "A pool of light walks with you",
        14 to "Three steps glide along with the strip",
        15 to "Three steps glide along"
    )

    // ── Which modes a type offers ─────────────────────────────────
    //
    // Type 1 is the strip modes 1–6 plus 13 (Follow Me), type 2 the
    // per-step pixel modes 7–10, types 3 and 4 the step-light modes
    // 11, 14, 12 and 15.
    val TYPE_MODES = mapOf(
        1 to listOf(1,2,3,4,5,6,13),
        2 to listOf(7,8,9,10),
        3 to listOf(11,14,12,15),
        4 to listOf(11,14,12,15)
    )

    // ── Naming a mode on a type ─────────────────────────────────────
    //
    // On AC step lights (type 4) the step-light modes take these names;
    // everything else falls back to MODE_NAMES.
    private val RELAY_NAMES = mapOf(
        11 to "AC Step + Strip", 14 to "AC Slide + Strip",
        12 to "AC Step Only", 15 to "AC Slide Only",
    )

    /**
     * On type 4 the AC name wins, and other modes fall back to MODE_NAMES. Mode 0 gives an empty
     * string, and anything past the list gives "Mode N".
     */
    fun modeName(mode: Int, installType: Int): String =
        (if (installType == 4) RELAY_NAMES[mode] else null)
            ?: if (mode in 0..MODE_NAMES.lastIndex) MODE_NAMES[mode] else "Mode $mode"

    /**
     * Mode 0 and unknown modes get an empty hint.
     */
    fun modeHint(mode: Int): String = MODE_HINTS[mode] ?: ""

    /**
     * An unknown install type gets the type 1 list. Key 1 is a literal entry, so the !! always
     * finds it.
     */
    fun modesFor(installType: Int): List<Int> =
        TYPE_MODES[installType] ?: TYPE_MODES[1]!!

    // ── Lookups ──────────────────────────────────────────────────
    val COLOUR_ORDERS = listOf(1 to "RGB", 2 to "RBG", 3 to "GRB",
                               4 to "GBR", 5 to "BRG", 6 to "BGR")
    val LONG_DATA = listOf(0 to "Off", 4 to "D1", 5 to "D2", 11 to "D3", 6 to "D4 / Stair")
    val STRIP_TYPES = listOf(1 to "WS2811", 2 to "TM1834 RGBW", 3 to "MT16703", 4 to "WS2815")
    val PLACEMENTS = listOf(1 to "Top of the stairs", 2 to "Bottom of the stairs")

    /** Display names of the install types. */
    val INSTALL_TYPES = mapOf(
        1 to "Pixel strip, continuous", 2 to "Pixel strip, cut per step",
        3 to "Step lights, dimming",    4 to "AC step lights, on/off"
    )

    val INSTALL_HINTS = mapOf(
        1 to "One strip running the whole staircase.",
        2 to "The same strip, cut into one piece per step.",
        3 to "Dimming step channels, plus an optional pixel strip railing.",
        4 to "AC step channels (on/off only, no dimming), plus an optional pixel strip railing."
    )
    // Ten named effects, then every pattern combined with every palette.
    val EFFECTS: List<String> = mutableListOf<String>().apply {
        addAll(listOf("Rainbow Flow","Fire","Plasma","Comet","Twinkle","Confetti",
            "Bouncing Orbs","Theater Chase","Color Wipe","Aurora"))
        val palettes = listOf("Scroll","Wave","Plasma","Noise","Comet","Scan","Twinkle",
            "Runner","Breathe","Theater","Wipe","Confetti","Sparkle","Gradient","Ripple","Solid")
        val flavors = listOf("Rainbow","Party","Ocean","Forest","Lava","Cloud","Heat","Stripe")
        // The flavour loop is outer, so after the ten named effects, index 10 is "Scroll Rainbow",
        // 11 "Wave Rainbow" and 26 "Scroll Party". That makes 10 + 8 × 16 = 138 entries.
        for (f in flavors) for (p in palettes) add("$p $f")
    }

    // ── Status formatting ────────────────────────────────────────
    private val COMPASS = listOf("N","NE","E","SE","S","SW","W","NW")

    /** "Auto" when v sits at its max, else the number. */
    fun auto(v: Int, max: Int): String = if (v == max) "Auto" else "$v"
    /**
     * 25 and 26 are reserved values; any other v is shown in seconds.
     */
    fun delay(v: Int) = when(v) { 25 -> "Auto"; 26 -> "Auto + early off"; else -> "$v s" }
    fun uptime(t: Long): String = when {
        // Shows only the two largest units: 90061 s gives "1d 1h", 3725 s gives "1h 2m" and 125 s
        // gives "2m 5s".
        t / 86400 > 0 -> "${t/86400}d ${t/3600%24}h"
        t / 3600 % 24 > 0  -> "${t/3600%24}h ${t/60%60}m"
        else          -> "${t/60%60}m ${t%60}s"
    }
    // WMO weather code to word.
    fun wxWord(c: Int) = when {
        // Checks run in order and each bound is inclusive, so every code above 86 reads "Storm",
        // and both 71–77 and 85–86 read "Snow".
        c == 0    -> "Clear"
        c <= 3    -> "Cloudy"
        c <= 48   -> "Fog"
        c <= 57   -> "Drizzle"
        c <= 67   -> "Rain"
        c <= 77   -> "Snow"
        c <= 82   -> "Showers"
        c <= 86   -> "Snow"
        else      -> "Storm"
    }
    /**
     * Rounds to the nearest 45° sector, so 100 gives 2.22 → 2 → "E"; 350 gives 7.78 → 8, and % 8
     * folds that back onto "N".
     */
    fun windDir(d: Int) = COMPASS[Math.round(d / 45.0).toInt() % 8]

    // ── Card visibility ──────────────────────────────────────────
    //
    // Keys of the cards shown for a mode.
    fun visible(mode: Int): Set<String> {
        // Modes 7–10 show "cal" and never show "pl".
        val comet   = mode == 7 || mode == 8 || mode == 9 || mode == 10
        // Modes 12 and 15 drop "col", "sp" and "pl".
        val relayOnly = stairsOnly(mode)
        val out = mutableSetOf<String>()
        if (!relayOnly)                             out += "col"
        // "sp" is hidden for modes 6–8, 11 and 14, and for the steps-only modes.
        if ((mode !in 6..8) && mode != 11 && mode != 14 && !relayOnly) out += "sp"
        // "wt" is shown for every mode.
        out += "wt"
        if (mode in 5..8)                           out += "fd"
        if (mode == 4 || mode == 5 || mode == 14)  out += "gp"
        if (!comet && !relayOnly)                   out += "pl"
        if (hasSteps(mode)) {
            out += "sc"
            out += "sf"
        }
        if (comet)                                  out += "cal"
        return out
    }

    /** Step-light modes: 11, 12, 14 and 15. */
    fun hasSteps(mode: Int) = mode == 11 || mode == 12 || mode == 14 || mode == 15
    /** Step-light modes that run the steps without the strip. */
    fun stairsOnly(mode: Int) = mode == 12 || mode == 15
}
