package com.mivovo.ie.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.abs

/**
 * Schedule — recurring, solar and one-shot rules encoded to text, plus the
 * helpers that display them.
 *
 * Every time below is IST wall time: rules carry IST minutes after midnight.
 */
object Schedule {

    /** Maximum number of rules in one encoded text. */
    const val MAX = 16

    /** Bitmask over the seven days; Sunday is bit 0 … Saturday bit 6. */
    const val EVERY_DAY = 0b1111111
    const val WEEKDAYS = 0b0111110
    const val WEEKEND = 0b1000001

    /** India Standard Time; every schedule time is in this zone. */
    val IST: ZoneId = ZoneId.of("Asia/Kolkata")

    /** Encode the whole key text: rules joined by ';', each
     *  `O,<on>,<epoch>,<key>,<value>`, `S,<on>,<dayMask>,<r|s>,<off>,<key>,<value>`
     *  or `R,<on>,<dayMask>,<minute>,<key>,<value>`. */
    fun encode(rules: List<Rule>): String = rules.joinToString(";") { r ->
        val on = if (r.on) 1 else 0
        when {
            r.once -> "O,$on,${r.at}"
            r.ev != null -> "S,$on,${r.days},${r.ev},${r.off}"
            else -> "R,$on,${r.days},${r.minute}"
        } + ",${r.key},${r.value}"
    }

    /** Parse the stored text back. Returns null on anything malformed, more
     *  than [MAX] rules, an oversize text or field, or a key starting with
     *  '_'. */
    fun decode(text: String): List<Rule>? {
        // The length cap is checked before splitting, so an oversize text is rejected without
        // parsing any entry.
        if (text.length > 480) return null
        val out = mutableListOf<Rule>()
        for (entry in text.split(';')) {
            // Empty entries are skipped, so an empty text or a trailing ';' decodes to an empty
            // list rather than null.
            if (entry.isEmpty()) continue
            // The count is checked before adding, so the 17th non-empty entry rejects the whole
            // text.
            if (out.size >= MAX) return null
            val f = entry.split(',')
            // An entry with fewer than two fields returns null here, before any indexed field
            // access.
            val enabled = when (f.getOrNull(1)) { "1" -> true; "0" -> false; else -> return null }
            val rule = when {
                f[0] == "R" && f.size == 6 -> {
                    val days = f[2].toIntOrNull() ?: return null
                    val minute = f[3].toIntOrNull() ?: return null
                    // A mask of 0 is rejected, so a clock rule always selects at least one day.
                    if (days !in 1..EVERY_DAY || minute !in 0..1439) return null
                    Rule(once = false, on = enabled, key = f[4], value = f[5], days = days, minute = minute)
                }
                f[0] == "S" && f.size == 7 -> {
                    val days = f[2].toIntOrNull() ?: return null
                    val off = f[4].toIntOrNull() ?: return null
                    if (days !in 1..EVERY_DAY || f[3] !in listOf("r", "s") || off !in -180..180) {
                        return null
                    }
                    Rule(once = false, on = enabled, key = f[5], value = f[6], days = days, ev = f[3][0], off = off)
                }
                f[0] == "O" && f.size == 5 -> {
                    val at = f[2].toLongOrNull() ?: return null
                    if (at < 1_700_000_000L) return null
                    Rule(once = true, on = enabled, key = f[3], value = f[4], at = at)
                }
                else -> return null
            }
            // Keys and values must be 1 to 15 characters with no ',' or ';', so re-encoding them
            // cannot shift the field layout.
            if (!isSafeText(rule.key) || !isSafeText(rule.value)) return null
            if (rule.key.startsWith("_")) return null
            out += rule
        }
        return out
    }

    private fun isSafeText(w: String) = w.isNotEmpty() && w.length < 16 &&
        w.none { it == ',' || it == ';' || it.code < 0x20 }

    /** Human day summary for the mask. */
    fun daysText(days: Int): String = when (days and EVERY_DAY) {
        EVERY_DAY -> "Every day"
        WEEKDAYS -> "Weekdays"
        WEEKEND -> "Weekends"
        else -> {
            // Sunday is moved to the end of the list, so a mask of 0b0000011 reads "Mon, Sun".
            val names = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
            (0..6).filter { days shr it and 1 == 1 }
                .map { names[it] }
                .let { if (0 in (0..6).filter { d -> days shr d and 1 == 1 }) it.drop(1) + "Sun" else it }
                .joinToString(", ")
        }
    }

    /** "HH:mm" / "h:mm AM" of an IST minute-of-day. */
    fun timeText(minute: Int, h24: Boolean): String {
        // For example, 0 gives "00:00" or "12:00 AM", and 1439 gives "23:59" or "11:59 PM".
        val h = minute / 60
        val m = minute % 60
        return if (h24) "%02d:%02d".format(h, m)
        else "%d:%02d %s".format((h % 12).let { if (it == 0) 12 else it }, m, if (h < 12) "AM" else "PM")
    }

    /** Next fire time (epoch seconds), scanning up to eight days from [now].
     *  [place] is the (lat, lon) solar rules need; without it, or when a
     *  day's solar minute falls outside the day, the scan stops with null.
     *  Null when nothing fires. */
    fun next(r: Rule, now: Long, place: Pair<Double, Double>? = null): Long? {
        if (!r.on) return null
        if (r.once) return r.at.takeIf { it > now }
        var date = Instant.ofEpochSecond(now).atZone(IST).toLocalDate()
        // Eight passes cover today plus the next seven days, so a one-day mask whose time already
        // passed today is still found on next week's same weekday.
        repeat(8) {
            val m = minuteOn(r, date, place) ?: return null
            val t = date.atStartOfDay(IST).plusMinutes(m.toLong())
            // The comparison is strict, so a rule due exactly at now moves on to its next
            // occurrence.
            if (t.toEpochSecond() > now &&
                r.days shr (t.dayOfWeek.bit()) and 1 == 1) return t.toEpochSecond()
            date = date.plusDays(1)
        }
        return null
    }

    /** The rule's minute on [day]: fixed for clock rules, computed from the
     *  sun for solar rules; null when a solar rule has no place or its
     *  minute falls outside the day. */
    fun minuteOn(r: Rule, day: LocalDate, place: Pair<Double, Double>?): Int? {
        val ev = r.ev ?: return r.minute
        return place
            ?.let { (lat, lon) -> sun(lat, lon, day) }
            ?.let { (rise, set) -> if (ev == 'r') rise else set }
            ?.plus(r.off)
            ?.takeIf { it in 0..1439 }
    }

    /** "15 min before sunset" / "45 min after sunrise" / "Sunset". */
    fun sunText(event: Char, off: Int): String {
        val name = if (event == 'r') "sunrise" else "sunset"
        if (off == 0) return name.replaceFirstChar(Char::uppercase)
        val a = abs(off)
        // For example, -90 gives "1 h 30 min before", 120 gives "2 h after" and 45 gives "45 min
        // after".
        val d = if (a % 60 == 0) "${a / 60} h" else (if (a > 60) "${a / 60} h ${a % 60}" else "$a") + " min"
        return "$d ${if (off < 0) "before" else "after"} $name"
    }

    /** Sunrise/sunset as IST minutes after midnight for a date at (lat, lon). */
    fun sun(lat: Double, lon: Double, day: LocalDate): Pair<Int, Int>? {
        val g = 2.0 * Math.PI / 365 * (day.dayOfYear - 1) // fractional year, radians
        val eqtime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) -
            0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) -
            0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
            0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val latR = Math.toRadians(lat)
        val ha = acos(
            ((cos(Math.toRadians(90.833)) - sin(latR) * sin(decl)) / (cos(latR) * cos(decl)))
                .coerceIn(-1.0, 1.0),
        ) // polar day/night → clamps
        // One degree of hour angle is four minutes of clock time.
        val halfDay = Math.toDegrees(ha) * 4
        // Eastern longitudes are positive. At lon 77, 720 - 308 + 330 puts solar noon near 742
        // minutes, before eqtime is applied.
        val rise = 720 - 4 * lon - eqtime + 330 - halfDay // +330: IST (UTC+5:30)
        val set = 720 - 4 * lon - eqtime + 330 + halfDay
        // Results may fall outside 0..1439. minuteOn filters them after adding the offset.
        return Math.round(rise).toInt() to Math.round(set).toInt()
    }

    private fun cos(x: Double): Double = Math.cos(x)

    private fun sin(x: Double): Double = Math.sin(x)

    private fun DayOfWeek.bit(): Int = value % 7 // Monday 1 … Saturday 6 keep their bit; Sunday 7 → bit 0

    /** Human line for a rule: "Beacon on", "Brightness 70%", "Night light off". */
    fun describe(key: String, value: String, caps: List<Capability>, labels: Map<String, String>): String {
        val cap = caps.firstOrNull { it.key == key }
        // The power key is handled before labels, so a label never renames it.
        if (key == "power") {
            return if (value == "1") "Switch on" else "Switch off"
        }
        val name = labels[key] ?: cap?.label ?: key
        return when (cap) {
            is Capability.Level -> "$name $value${cap.unit}"
            is Capability.Toggle -> "$name ${if (value == "1") "on" else "off"}"
            is Capability.Choice -> "$name: ${cap.options.getOrElse(value.toIntOrNull() ?: -1) { value }}"
            else -> "$name $value"
        }
    }
}
