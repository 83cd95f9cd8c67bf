/*
 * Builds a fixed set of 24×24 outline icons from SVG path strings and maps string names to them.
 * Each icon is built once, when the object is first used: circle() turns a center and radius into
 * path text, and line() parses each path string and stacks the results into one ImageVector. Every
 * path uses the same style: a black, unfilled, round-capped stroke 1.8 units wide, so callers
 * recolor icons through tint. named() and scene() turn device and scene names into these shared
 * instances, and both fall back to a default icon for names they do not know.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The icon set: 24×24 stroke icons. Each is a stroke-colored [ImageVector]
 * meant to be colored via `tint`.
 */
object Ico {

    /**
     * Draws a full circle as two half-circle arcs, because a single SVG arc whose start and end
     * points are the same draws nothing. For example, circle(12f, 12f, 3f) gives "M9.0 12.0a3.0
     * 3.0 0 1 0 6.0 0a3.0 3.0 0 1 0 -6.0 0z". That moves to the circle's leftmost point, arcs 6
     * units right, then arcs 6 units back.
     */
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0z"

    /**
     * Each string argument becomes its own path in one vector, drawn in argument order, so later
     * paths paint over earlier ones. The fill is null so closed shapes such as boxes and circles
     * stay outlines.
     */
    private fun line(vararg paths: String): ImageVector {
        // The viewport matches the 24dp default size, so one path unit is one dp when the icon is
        // drawn at its default size.
        val b = ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        for (d in paths) {
            b.addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * Each icon below is a single instance built once and shared by every caller. Some pass
     * several path strings and some pack several subpaths into one string with repeated M
     * commands; both forms draw the same.
     */
    val home = line("M3.5 11.2 12 4.5l8.5 6.7V19a1 1 0 0 1-1 1h-15a1 1 0 0 1-1-1z")
    val scenes = line("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8zM19 16l.7 2 2 .7-2 .7-.7 2-.7-2-2-.7 2-.7z")
    val me = line(circle(12f, 8f, 3.6f), "M4.5 20a7.5 7.5 0 0 1 15 0")
    val plus = line("M12 5v14M5 12h14")
    /**
     * back and chev are the same chevron reflected left to right, as are arrowUp and arrowDown
     * further down.
     */
    val back = line("M15 6l-6 6 6 6")
    val chev = line("M9 6l6 6-6 6")

    val bulb = line("M9 18h6M10 21h4M12 3a6 6 0 0 0-3.6 10.8c.7.6 1.1 1.3 1.1 2.2h5c0-.9.4-1.6 1.1-2.2A6 6 0 0 0 12 3z")
    val stair = line("M3 20.5h4.5v-4.5H12v-4.5h4.5V7H21")
    val chip = line("M8 6h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z", "M9 2v4M15 2v4M9 18v4M15 18v4M2 9h4M2 15h4M18 9h4M18 15h4")
    /**
     * The hub circle comes first, and the three curved blades are packed into one string, each
     * blade starting with its own M.
     */
    val fan = line(circle(12f, 12f, 1.6f), "M12 10.4c-.6-3.6.4-6.9 3-6.9 2.4 0 2.5 3.4-1.5 7M13.5 12.8c3.4 1.3 5.4 3.9 4.1 6.1-1.2 2-4.2.5-5.3-4.6M10.5 12.9c-2.9 2.3-6.1 2.9-7.3.6-1.1-2.1 1.8-3.9 6.8-2.4")
    val plug = line("M9 3v5M15 3v5M6.5 8h11v3.5a5.5 5.5 0 0 1-11 0zM12 17v4")
    val power = line("M12 3.5v7.5M7.2 6.3a7.5 7.5 0 1 0 9.6 0")
    /**
     * Two concentric circles, one for the hub and one for the rim, plus eight short spokes give
     * the gear outline without drawing teeth.
     */
    val gear = line(circle(12f, 12f, 3f), circle(12f, 12f, 7.2f), "M12 2.5v2.3M12 19.2v2.3M2.5 12h2.3M19.2 12h2.3M5.3 5.3l1.6 1.6M17.1 17.1l1.6 1.6M5.3 18.7l1.6-1.6M17.1 6.9l1.6-1.6")
    val wifi = line("M2.5 9a14 14 0 0 1 19 0M5.5 12.2a9.5 9.5 0 0 1 13 0M8.6 15.4a5 5 0 0 1 6.8 0M12 19h.01")
    val bluetooth = line("M7 7l10 10-5 4V3l5 4L7 17")
    val check = line("M5 12.5l4.5 4.5L19 7.5")
    val lock = line("M7 11h10a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-6a2 2 0 0 1 2-2z", "M8 11V8a4 4 0 0 1 8 0v3")
    val sensor = line(circle(12f, 16f, 2f), "M8.8 12.6a4.6 4.6 0 0 1 6.4 0M6.3 10.1a8.1 8.1 0 0 1 11.4 0M3.8 7.6a11.6 11.6 0 0 1 16.4 0")
    val trash = line("M4 7h16M10 11v6M14 11v6M6 7l1 12a2 2 0 0 0 2 2h6a2 2 0 0 0 2-2l1-12M9 7V4h6v3")
    val edit = line("M4 20h4L19 9l-4-4L4 16z")
    val refresh = line("M20 11a8 8 0 1 0-2.3 5.7M20 5v6h-6")
    val help = line(circle(12f, 12f, 8.5f), "M9.6 9.5a2.5 2.5 0 1 1 3.6 2.3c-.8.4-1.2 1-1.2 1.9M12 17h.01")
    val dimmer = line(circle(12f, 12f, 4f), "M12 2v2M12 20v2M4.9 4.9l1.4 1.4M17.7 17.7l1.4 1.4M2 12h2M20 12h2M4.9 19.1l1.4-1.4M17.7 6.3l1.4-1.4")
    val devices = line("M5.5 4h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4A1.5 1.5 0 0 1 4 9.5v-4A1.5 1.5 0 0 1 5.5 4z", "M14.5 4h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4A1.5 1.5 0 0 1 13 9.5v-4A1.5 1.5 0 0 1 14.5 4z", "M5.5 13h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4A1.5 1.5 0 0 1 4 18.5v-4A1.5 1.5 0 0 1 5.5 13z", "M14.5 13h4a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-4a1.5 1.5 0 0 1-1.5-1.5v-4a1.5 1.5 0 0 1 1.5-1.5z")
    val update = line("M12 15V4M7.5 8.5 12 4l4.5 4.5", "M4 14v4a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-4")
    val moon = line("M20 14.5A8.5 8.5 0 0 1 9.5 4a8.5 8.5 0 1 0 10.5 10.5z")
    val film = line("M5 5h14a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z", "M8 5v14M16 5v14M4 9.5h4M4 14.5h4M16 9.5h4M16 14.5h4")
    val door = line("M6 21V4a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v17M4 21h16", circle(14.5f, 12.5f, 0.9f))
    val coffee = line("M5 9h11v5a5 5 0 0 1-5 5h-1a5 5 0 0 1-5-5z", "M16 11h1.5a2.5 2.5 0 0 1 0 5H16", "M8.5 3.5c0 1.2 1 1.2 1 2.4M12.5 3.5c0 1.2 1 1.2 1 2.4")
    val bed = line("M3 19V6M3 13h18v6M21 13a3 3 0 0 0-3-3h-7v3", circle(7f, 10.2f, 1.7f))
    val leaf = line("M5 19C5 11 10 6 19 5c0 9-5 14-13 14z", "M5 19c3-4 6-7 10-10")
    val clock = line(circle(12f, 12f, 8.5f), "M12 7.5V12l3 2")
    val timer = line(circle(12f, 13f, 7.5f), "M12 9v4l2.5 1.5M9.5 2.5h5M19 6l1.5-1.5")
    val calendar = line("M5 5h14a1 1 0 0 1 1 1v13a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1zM4 9.5h16M8 3v4M16 3v4")
    val arrowUp = line("M12 19V5M5.5 11.5 12 5l6.5 6.5")
    val arrowDown = line("M12 5v14M5.5 12.5 12 19l6.5-6.5")
    val stop = line("M8 7h8a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H8a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1z")
    val hand = line("M8 12V6.5a1.5 1.5 0 0 1 3 0V11M11 10V5a1.5 1.5 0 0 1 3 0v5M14 10.5V7a1.5 1.5 0 0 1 3 0v6c0 4-2.5 7-6.2 7-2.6 0-4.1-1.4-5.6-4.1L4 13a1.5 1.5 0 0 1 2.6-1.5L8 13")
    val ruler = line("M3.5 16.5 16.5 3.5l4 4-13 13z", "M7 13l2 2M10 10l2 2M13 7l2 2")
    val chart = line("M5 20V12M12 20V5M19 20v-8M3 20h18")
    val cloud = line("M7 18h10a4 4 0 0 0 .6-7.95A6 6 0 0 0 6.1 11.4 3.3 3.3 0 0 0 7 18z")
    val qr = line("M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4z", "M14 14h2.5v2.5H14zM18.5 18.5H20V20h-1.5zM14 19.5h2M19.5 14v2")
    val mail = line("M4 6h16a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1z", "M3.5 7l8.5 6.2L20.5 7")
    val eye = line("M2.5 12s3.5-6.5 9.5-6.5 9.5 6.5 9.5 6.5-3.5 6.5-9.5 6.5S2.5 12 2.5 12z", circle(12f, 12f, 2.8f))
    /**
     * Repeats eye's outline and pupil exactly and adds a corner-to-corner slash as a third path,
     * so the two icons line up when swapped.
     */
    val eyeOff = line("M2.5 12s3.5-6.5 9.5-6.5 9.5 6.5 9.5 6.5-3.5 6.5-9.5 6.5S2.5 12 2.5 12z", circle(12f, 12f, 2.8f), "M4 4l16 16")
    val tune = line("M4 7h10M18 7h2M4 17h4M12 17h8", circle(16f, 7f, 2f), circle(10f, 17f, 2f))
    val switches = line("M7 3h10a4 4 0 0 1 4 4v10a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4V7a4 4 0 0 1 4-4z", circle(8.7f, 12f, 2.6f))
    val strip = line("M3 9h18a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H3a1 1 0 0 1-1-1v-4a1 1 0 0 1 1-1z", circle(6.5f, 12f, 1f), circle(12f, 12f, 1f), circle(17.5f, 12f, 1f))
    val link = line("M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1", "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1")
    val palette = line("M12 3a9 9 0 1 0 0 18c1.1 0 1.7-.9 1.3-1.8-.5-1.2.3-2.4 1.6-2.4H17a4 4 0 0 0 4-4c0-5.4-4-9.8-9-9.8z", circle(7.5f, 11.5f, 1f), circle(10f, 7.3f, 1f), circle(15f, 7.6f, 1f))
    val speed = line("M4.5 16a8 8 0 1 1 15 0", "M12 16l4-5")
    val knob = line(circle(12f, 12f, 8.5f), circle(12f, 12f, 5.2f), "M12 6.8v2.4")

    /** Resolve an icon name to an icon; unknown or null names fall back to [bulb]. */
    fun named(name: String?): ImageVector = when (name) {
        "socket" -> plug
        "fan" -> fan
        "sun" -> dimmer
        "strip" -> strip
        "power" -> power
        "stair" -> stair
        "plug" -> plug
        "knob", "display" -> knob
        "sensor" -> sensor
        else -> bulb
    }

    /** The icon names available for scenes. */
    val sceneIcons = listOf("sparkle", "moon", "sun", "film", "home", "door", "coffee", "bed", "leaf", "power")
    /**
     * Every entry in sceneIcons has a branch here. Any other name, "sparkle" included, yields
     * scenes, so a name added to sceneIcons without a branch here silently shows the sparkle icon.
     * "sun" and "power" return the same dimmer and power instances that named() gives for those
     * names.
     */
    fun scene(name: String): ImageVector = when (name) {
        "sparkle" -> scenes
        "moon" -> moon
        "sun" -> dimmer
        "film" -> film
        "door" -> door
        "coffee" -> coffee
        "bed" -> bed
        "leaf" -> leaf
        "home" -> home
        "power" -> power
        else -> scenes
    }
}
