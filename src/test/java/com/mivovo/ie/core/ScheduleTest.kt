/*
 * Covers Schedule's rule text format, the limits decode enforces, the next firing time and the
 * display texts. Rules encode as semicolon-separated records: R for clock rules, S for sun rules
 * and O for one-off rules.
 */
package com.mivovo.ie.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

class ScheduleTest {
    /**
     * Minute 390 is 06:30. WEEKDAYS encodes as 62: bit 0 is Sunday and bits 1 to 5 are Monday to
     * Friday.
     */
    private val clock = Rule(once = false, on = true, key = "power", value = "1", days = Schedule.WEEKDAYS, minute = 390)

    @Test fun encodeAndDecodeRoundTripEveryRuleKind() {
        val rules = listOf(
            clock,
            Rule(once = false, on = false, key = "lvl", value = "70", days = Schedule.EVERY_DAY, ev = 's', off = -15),
            Rule(once = true, on = true, key = "power", value = "0", at = 1_800_000_000L),
        )
        val text = Schedule.encode(rules)
        // The layouts are R,on,days,minute,key,value; S,on,days,event,offset,key,value; and
        // O,on,epoch seconds,key,value. The once flag selects the O form.
        assertEquals("R,1,62,390,power,1;S,0,127,s,-15,lvl,70;O,1,1800000000,power,0", text)
        assertEquals(rules, Schedule.decode(text))
        assertEquals(emptyList<Rule>(), Schedule.decode(""))
    }

    @Test fun decodeRejectsWhatCouldBreakTheDevice() {
        // Seventeen rules is one too many, so decode returns null rather than a partial list.
        assertNull(Schedule.decode(List(17) { "R,1,1,0,k,v" }.joinToString(";")))
        assertNull(Schedule.decode("R,1,0,0,k,v"))            // no day
        assertNull(Schedule.decode("R,1,1,1440,k,v"))         // past midnight
        assertNull(Schedule.decode("S,1,1,x,0,k,v"))          // not sunrise or sunset
        assertNull(Schedule.decode("O,1,1600000000,k,v"))     // before the device epoch
        assertNull(Schedule.decode("R,1,1,0,_lic,v"))         // reserved key
        // The on flag must be 0 or 1.
        assertNull(Schedule.decode("R,2,1,0,k,v"))
        // A 16-character value is too long.
        assertNull(Schedule.decode("R,1,1,0,k," + "v".repeat(16)))
        // 481 characters of text are refused whatever they contain.
        assertNull(Schedule.decode("x".repeat(481)))
    }

    @Test fun nextFiresStrictlyAfterNowOnASelectedDay() {
        // 2026-12-16 is a Wednesday; 06:30 IST is 01:00 UTC.
        val wed0630 = LocalDate.of(2026, 12, 16).atStartOfDay(Schedule.IST).plusMinutes(390).toEpochSecond()
        // The next firing is strictly after now, so asking at exactly Wednesday 06:30 gives
        // Thursday 06:30.
        assertEquals(wed0630 + 86_400, Schedule.next(clock, wed0630))
        val fri = wed0630 + 2 * 86_400
        assertEquals(fri + 3 * 86_400, Schedule.next(clock, fri))   // Friday -> Monday
        // A rule that is switched off never fires.
        assertNull(Schedule.next(clock.copy(on = false), 0))
        val sunset = clock.copy(ev = 's', off = 0)
        assertNull(Schedule.next(sunset, wed0630))                  // no place
        // Sunset comes from sun(...).second, in minutes after IST midnight. With offset 0 the
        // result is 06:30 plus (sunset minus 390) minutes, in seconds.
        val t = Schedule.next(sunset, wed0630, 12.97 to 77.59)!!
        assertEquals(wed0630 + (Schedule.sun(12.97, 77.59, LocalDate.of(2026, 12, 16))!!.second - 390) * 60L, t)
    }

    @Test fun textsForDaysTimesAndSun() {
        assertEquals("Weekdays", Schedule.daysText(Schedule.WEEKDAYS))
        assertEquals("Mon, Sun", Schedule.daysText(0b0000011))
        assertEquals("12:05 AM", Schedule.timeText(5, false))
        assertEquals("23:59", Schedule.timeText(1439, true))
        // An offset of -90 is split into 1 h 30 min.
        assertEquals("1 h 30 min before sunset", Schedule.sunText('s', -90))
        assertEquals("Sunrise", Schedule.sunText('r', 0))
    }
}
