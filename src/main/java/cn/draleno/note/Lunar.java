/*
 * Chinese lunar dates and the 24 solar terms for Cycles, handed on to the cn.6tail lunar calendar.
 * Solar terms are numbered 1..24 in Gregorian-year order: 1 = 小寒 (January) ... 24 = 冬至
 * (December).
 */
package cn.draleno.note;

import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;

import java.util.GregorianCalendar;

public final class Lunar {
    private Lunar() {}

    static final String[] TERMS = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
            "立冬", "小雪", "大雪", "冬至"};

    /** A lunar date: month number (1..12, the same for a leap month), day and the month's length. */
    public static final class Date {
        public final int month, day, monthDays;
        final boolean leap;
        Date(int month, int day, int monthDays, boolean leap) {
            this.month = month; this.day = day; this.monthDays = monthDays; this.leap = leap;
        }
        public boolean isLeap() { return leap; }
    }

    /** The lunar date of a Gregorian day; null when the day is invalid or out of the calendar's range. */
    public static Date fromSolar(int y, int m, int d) {
        try {
            GregorianCalendar g = new GregorianCalendar();
            g.setLenient(false); g.clear(); g.set(y, m - 1, d); g.getTimeInMillis();
            com.nlf.calendar.Lunar l = Solar.fromYmd(y, m, d).getLunar();
            LunarMonth lm = LunarMonth.fromYm(l.getYear(), l.getMonth());
            if (lm == null) return null;
            return new Date(Math.abs(l.getMonth()), l.getDay(), lm.getDayCount(), l.getMonth() < 0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Gregorian month (1..12) of solar term n. */
    public static int termMonth(int n) {
        return (n + 1) / 2;
    }

    /** Day of the month of solar term n in the Gregorian year; negative when unknown. */
    public static int termDay(int year, int n) {
        if (n < 1 || n > 24) return -1;
        try {
            // The table of the lunar year around mid-year holds 小寒 .. 大雪 of this Gregorian
            // year under their names; this year's 冬至 stands under DONG_ZHI.
            Solar s = Solar.fromYmd(year, 6, 15).getLunar().getJieQiTable()
                    .get(n == 24 ? "DONG_ZHI" : TERMS[n - 1]);
            if (s == null || s.getYear() != year || s.getMonth() != termMonth(n)) return -1;
            return s.getDay();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
