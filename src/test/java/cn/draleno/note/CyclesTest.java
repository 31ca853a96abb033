/*
 * Tests how Cycles normalises repeat-rule strings and how Cycles.next finds the next time for
 * weekly, shifted, custom, yearly and lunar rules, including across a daylight-saving change. It
 * also tests what Reminders.done does to notes saved through a real Store. Times are built with
 * LunarTest.at in the default time zone, so each expected value is a local wall-clock time.
 */
package cn.draleno.note;

import static cn.draleno.note.LunarTest.at;
import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repeat rules (Cycles) and what Reminders does with them. */
@RunWith(RobolectricTestRunner.class)
public class CyclesTest {

    /**
     * Each line pins one canonical form. Unknown or unusable rules become "", which means no
     * repeat. Custom day lists are sorted and deduplicated and lose out-of-range entries, so
     * "7,1,1,9" gives "1,7", and a list left empty gives "". Case and surrounding spaces are
     * dropped, and a bare "altweek:" gets parity 0.
     */
    @Test public void normKeepsOneKeyPerMeaning() {
        assertEquals("", Cycles.norm("once"));
        assertEquals("custom:1,7", Cycles.norm("custom:7,1,1,9"));
        assertEquals("", Cycles.norm("custom:8"));
        assertEquals("", Cycles.norm("shift:1"));
        assertEquals("shift:60", Cycles.norm(" SHIFT:60 "));
        assertEquals("", Cycles.norm("term:25"));
        assertEquals("altweek:0", Cycles.norm("altweek:"));
        assertEquals("", Cycles.norm("weekly"));
    }

    @Test public void weekRules() {
        // The test's own comment puts Saturday on the 19th, so fri is Friday 18 December and mon
        // is Monday 14 December, both at 08:00.
        long fri = at(2026, 12, 18, 8, 0), mon = at(2026, 12, 14, 8, 0);
        assertEquals(at(2026, 12, 19, 8, 0), Cycles.next("daily", fri));
        // From a Friday, workdays skips the weekend and lands on Monday the 21st.
        assertEquals(at(2026, 12, 21, 8, 0), Cycles.next("workdays", fri));
        // 2026-12-19 is a Saturday of an odd week counted from 1970-01-05.
        assertEquals(at(2026, 12, 19, 8, 0), Cycles.next("altweek:0", fri));
        // A bare "altweek" behaves exactly like "altweek:0".
        assertEquals(at(2026, 12, 19, 8, 0), Cycles.next("altweek", fri));
        // Parity 1 skips Saturday the 19th, which belongs to parity 0, and lands on Monday the
        // 21st. A week later it accepts Saturday the 26th.
        assertEquals(at(2026, 12, 21, 8, 0), Cycles.next("altweek:1", fri));
        assertEquals(at(2026, 12, 26, 8, 0), Cycles.next("altweek:1", at(2026, 12, 25, 8, 0)));
        // shift:3 moves three calendar days, from Monday the 14th to Thursday the 17th, keeping
        // 08:00.
        assertEquals(at(2026, 12, 17, 8, 0), Cycles.next("shift:3", mon));
        TimeZone tz = TimeZone.getDefault();
        try {
            // 2026-03-08 is 23 hours long in New York.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // This call is made while New York is the default zone, so at() gives New York times.
            // Adding 72 hours would reach 09:00 on the 9th; the expected 08:00 shows the shift
            // counts calendar days, not fixed hours.
            assertEquals(at(2026, 3, 9, 8, 0), Cycles.next("shift:3", at(2026, 3, 6, 8, 0)));
        } finally { TimeZone.setDefault(tz); }
        // With these starts, 2 and 4 pick Tuesday and Thursday: Monday goes to Tuesday the 15th,
        // and Tuesday goes on to Thursday the 17th.
        assertEquals(at(2026, 12, 15, 8, 0), Cycles.next("custom:2,4", mon));
        assertEquals(at(2026, 12, 17, 8, 0), Cycles.next("custom:2,4", at(2026, 12, 15, 8, 0)));
        // An empty rule or a zero start time both give 0, meaning there is no next time.
        assertEquals(0, Cycles.next("", fri));
        assertEquals(0, Cycles.next("daily", 0));
    }

    @Test public void yearlyRulesAndFallbacks() {
        assertEquals(at(2027, 3, 10, 7, 0), Cycles.next("yearly", at(2026, 3, 10, 7, 0)));
        // A 29 February start falls back to 28 February in a year without that day.
        assertEquals(at(2025, 2, 28, 7, 0), Cycles.next("yearly", at(2024, 2, 29, 7, 0)));
        // 闰六月初八 (2025-08-01): 2026 has no leap sixth month, so the plain 六月初八, 2026-07-21.
        assertEquals(at(2026, 7, 21, 7, 0), Cycles.next("ylunar", at(2025, 8, 1, 7, 0)));
        // 七月三十 (2025-09-21): 2026's seventh month has 29 days, so 七月廿九, 2026-09-10.
        assertEquals(at(2026, 9, 10, 7, 0), Cycles.next("ylunar", at(2025, 9, 21, 7, 0)));
    }

    /**
     * past is the current time cut down to a whole minute, then one hour earlier; for example
     * 10:37:25 becomes 09:37:00. The reminder is therefore already due when done is called.
     */
    @Test public void doneMovesOnEndsOrMarksHomeReminders() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Store s = new Store(c);
        long past = System.currentTimeMillis() / 60000 * 60000 - 3_600_000L;
        Store.Note rep = s.save(null, "重复", "", "", false, past, "daily");
        assertTrue(Reminders.done(c, rep.id));
        // The daily note moves exactly one DAY on from its old time, not from now, so it ends up
        // 23 hours ahead.
        assertEquals(past + Cycles.DAY, s.byId(rep.id).remind);

        Store.Note once = s.save(null, "单次", "", "", false, past, "");
        Reminders.done(c, once.id);
        // A one-off note without a repeat has its reminder cleared to 0.
        assertEquals(0, s.byId(once.id).remind);

        Store.Note home = s.save(null, "首页", "", "", false, past, "");
        // flush writes remindHome back to the store before done reads the note by id.
        home.remindHome = true; s.flush(home);
        Reminders.done(c, home.id);
        Store.Note h = s.byId(home.id);
        // A home-shown reminder keeps its time and is marked off and done instead of being
        // cleared.
        assertEquals(past, h.remind); assertTrue(h.remindOff && h.remindDone);
        // An unknown id makes done return false.
        assertFalse(Reminders.done(c, "nope"));
    }
}
