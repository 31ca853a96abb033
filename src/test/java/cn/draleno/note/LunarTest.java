/*
 * Checks Lunar's date conversion and solar-term tables, and Cycles' lunar-yearly and solar-term
 * rules built on them, against dates known in advance. The at helper is shared with CyclesTest.
 */
package cn.draleno.note;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** Cycles' lunar-yearly and solar-term rules through Lunar, against dates checked by hand. */
public class LunarTest {

    /**
     * Takes a 1-based month and turns it into Calendar's 0-based month. clear() zeroes the
     * milliseconds, so equal arguments always give equal values. The default time zone is read on
     * every call, which CyclesTest relies on when it switches zones.
     */
    static long at(int y, int m, int d, int hh, int mm) {
        Calendar c = Calendar.getInstance();
        c.clear(); c.set(y, m - 1, d, hh, mm, 0);
        return c.getTimeInMillis();
    }

    @Test public void lunarYearlyFollowsSpringFestival() {
        // 正月初一: 2025-01-29, 2026-02-17.
        Lunar.Date d = Lunar.fromSolar(2026, 2, 17);
        // 17 February 2026 is the first day of the first lunar month, not a leap month.
        assertEquals(1, d.month); assertEquals(1, d.day); assertFalse(d.isLeap());
        // A lunar-yearly repeat from the 2025 new year lands on the 2026 new year at the same time
        // of day.
        assertEquals(at(2026, 2, 17, 8, 30), Cycles.next("ylunar", at(2025, 1, 29, 8, 30)));
        // A solar date that does not exist gives null.
        assertNull(Lunar.fromSolar(2026, 2, 30));
    }

    @Test public void solarTermsNumberedInGregorianOrder() {
        // Terms are numbered 1 to 24 from January, two to a month, so term n falls in month
        // (n+1)/2; for example term 7 is in April.
        assertEquals(1, Lunar.termMonth(1)); assertEquals(12, Lunar.termMonth(24)); assertEquals(4, Lunar.termMonth(7));
        // 清明 2026-04-05, 冬至 2026-12-22, 小寒 2027-01-05.
        assertEquals(5, Lunar.termDay(2026, 7));
        assertEquals(22, Lunar.termDay(2026, 24));
        assertEquals(at(2026, 4, 5, 9, 0), Cycles.next("term:7", at(2026, 3, 1, 9, 0)));
        // termb fires one day before its term, on 4 April instead of 5 April.
        assertEquals(at(2026, 4, 4, 9, 0), Cycles.next("termb:7", at(2026, 3, 1, 9, 0)));
        assertEquals(at(2026, 12, 22, 9, 0), Cycles.next("term:24", at(2026, 4, 6, 9, 0)));
        // Term 1 looked up after the last term of 2026 rolls over into January of the next year.
        assertEquals(at(2027, 1, 5, 9, 0), Cycles.next("term:1", at(2026, 12, 22, 9, 0)));
        // A term number outside 1 to 24 gives -1.
        assertEquals(-1, Lunar.termDay(2026, 25));
    }
}
