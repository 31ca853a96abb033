/*
 * Normalizes repeat-cycle keys and computes the next reminder time for a key. next normalizes the
 * key, then scan walks forward one day at a time from the day after the start and asks hit whether
 * each day matches. hit dispatches on the key to weekday, alternate-week, shift, yearly,
 * lunar-yearly or solar-term rules. Midnight of the start day anchors the shift, yearly and lunar
 * rules, while alternate weeks count from a fixed Monday. All date math uses the default time
 * zone, and nothing is kept between calls.
 */
package cn.draleno.note;

import java.util.Calendar;
import java.util.Locale;

/**
 * 重复周期的类型集中定义、规范化与下次提醒日期计算（纯函数，无状态）。
 * 类型键：
 *   ""           单次
 *   "daily"      每天
 *   "workdays"   工作日（周一至周五）
 *   "altweek"    大小周：工作日 + 奇数周周六
 *   "altweek:0"  大小周：工作日 + 奇数周周六
 *   "altweek:1"  大小周：工作日 + 偶数周周六
 *   "shift:N"    轮班（每 N 天一次）
 *   "custom:…"   自定：逗号分隔的星期列表（1=周一…7=周日）
 *   "yearly"     每年（按锚点的月/日；2/29 锚点遇平年在 2/28 提醒）
 *   "ylunar"     每年·农历（按锚点的农历 月/日重复）
 *   "term:N"     节气（第 N 个节气）
 *   "termb:N"    节气·前一天（在该节气「前一天」提醒）
 * 规范化保证相同含义只有唯一类型键。
 */
public class Cycles {

    static final long DAY = 24L * 60 * 60 * 1000;

    private Cycles() {}

    /** 把（可能非法的）周期值规范化为合法键；非法一律退回单次 "" */
    public static String norm(String r) {
        if (r == null) return "";
        r = r.trim().toLowerCase(Locale.US);
        if (r.isEmpty() || "once".equals(r)) return "";
        if ("daily".equals(r) || "workdays".equals(r) || "altweek".equals(r)) return r;
        if (r.startsWith("altweek:")) {
            // num returns 0 for an empty or non-numeric suffix, so input such as "altweek:"
            // normalizes to phase 0 rather than to "".
            int phase = num(r.substring(8));
            return (phase == 0 || phase == 1) ? "altweek:" + phase : "";
        }
        if (r.startsWith("shift:")) {
            int interval = num(r.substring(6));
            // Only intervals from 2 to 60 days are accepted.
            return (interval >= 2 && interval <= 60) ? "shift:" + interval : "";
        }
        if (r.startsWith("custom:")) {
            StringBuilder sb = new StringBuilder("custom:");
            boolean any = false;
            // Rebuilding the list from 1 to 7 sorts it, removes duplicates and drops out-of-range
            // entries, e.g. "custom:7,1,1,9" becomes "custom:1,7"; a list with no valid day
            // becomes "".
            for (int d = 1; d <= 7; d++) {
                if (hasDow(r.substring(7), d)) {
                    if (any) sb.append(',');
                    sb.append(d); any = true;
                }
            }
            return any ? sb.toString() : "";
        }
        if ("yearly".equals(r) || "ylunar".equals(r)) return r;
        if (r.startsWith("term:")) {
            int n = num(r.substring(5));
            return (n >= 1 && n <= 24) ? "term:" + n : "";
        }
        if (r.startsWith("termb:")) {
            int n = num(r.substring(6));
            return (n >= 1 && n <= 24) ? "termb:" + n : "";
        }
        return "";
    }

    /** 该键是否重复类型（非法键按单次处理） */
    public static boolean isRepeat(String r) {
        return !norm(r).isEmpty();
    }

    /** 给定周期键与目标起始时刻（ms，其时分作为每次提醒的时刻），返回「严格晚于 from 的下一个应提醒点」；非重复键/无解返回 0 */
    public static long next(String repeat, long from) {
        String r = norm(repeat);
        // A non-positive start returns 0, the same as a non-repeating key.
        if (r.isEmpty() || from <= 0) return 0L;
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(from);
        int hh = base.get(Calendar.HOUR_OF_DAY);
        int mm = base.get(Calendar.MINUTE);
        long fromDay = dayStart(from);        // 起始日 0 点（规则锚点）
        Calendar c = Calendar.getInstance();
        long hit = scan(r, from, fromDay, hh, mm, c, false);
        // The second pass runs only for a lunar-yearly key whose anchor is in a leap month; it
        // accepts the same month number in a plain month.
        if (hit <= 0 && "ylunar".equals(r)) {
            // 锚点落在闰月上且扫描范围内无同一闰月时，退而在平月的同日提醒
            Lunar.Date anchor = lunarOf(fromDay);
            if (anchor != null && anchor.isLeap()) {
                hit = scan(r, from, fromDay, hh, mm, c, true);
            }
        }
        return hit;
    }

    /** 从 from 的次日起逐日扫描，找第一个命中的日子（fallbackPlain=按平月回退） */
    private static long scan(String r, long from, long fromDay, int hh, int mm,
                             Calendar c, boolean fallbackPlain) {
        // The window of more than a year lets the yearly, lunar and term cycles reach their next
        // date; if nothing matches, the result is 0.
        for (int add = 1; add <= 400; add++) {
            // c is reset from from on every pass, so each candidate is exactly add days after the
            // start, with the start's clock time.
            c.setTimeInMillis(from);
            c.add(Calendar.DATE, add);
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, mm);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (hit(r, c, fromDay, fallbackPlain)) {
                long t = c.getTimeInMillis();
                // Any candidate that is not later than from is replaced by from plus one day,
                // which keeps the result strictly later.
                return t <= from ? from + DAY : t;
            }
        }
        return 0L;
    }

    /** 该日历日是否命中周期键 r；anchor 为起始日 0 点 */
    static boolean hit(String r, Calendar c, long anchor, boolean fallbackPlain) {
        int dow = isoDow(c);              // 1=周一 … 7=周日
        if ("daily".equals(r)) return true;
        if ("workdays".equals(r)) return dow <= 5;
        if (r.startsWith("altweek:")) {
            int phase = num(r.substring(8));
            if (phase != 0 && phase != 1) return false;
            // Weeks are counted from anchorMonday. Phase 0 rings on Saturdays in odd weeks and
            // phase 1 in even weeks; e.g. Saturday 1970-01-17 falls in week 1 and matches
            // "altweek:0".
            long diff = dayStart(c.getTimeInMillis()) - anchorMonday();
            long weeks = floorDiv(diff, 7 * DAY);
            if (dow <= 5) return true;    // 工作日每天提醒
            return dow == 6 && (weeks & 1) == (phase == 0 ? 1 : 0);
        }
        if ("altweek".equals(r)) {        // 周六只在奇数周提醒
            if (dow <= 5) return true;
            long diff = dayStart(c.getTimeInMillis()) - anchorMonday();
            long weeks = floorDiv(diff, 7 * DAY);
            return dow == 6 && (weeks & 1) == 1;
        }
        if (r.startsWith("shift:")) {
            int iv = num(r.substring(6));
            if (iv < 2) return false;
            // Days are counted from the start day's midnight, so the start day itself (day 0)
            // never matches. With "shift:3" starting on a Monday, the hits fall on Thursday, then
            // Sunday, and so on. Rounding keeps a daylight-saving hour from losing a day.
            long diff = dayStart(c.getTimeInMillis()) - anchor;
            long days = floorDiv(diff + DAY / 2, DAY);
            return days > 0 && days % iv == 0;
        }
        if (r.startsWith("custom:")) {
            return hasDow(r.substring(7), dow);
        }
        if ("yearly".equals(r)) {
            return hitYearly(c, anchor);
        }
        if ("ylunar".equals(r)) {
            return hitYLunar(c, anchor, fallbackPlain);
        }
        if (r.startsWith("term:") || r.startsWith("termb:")) {
            return hitTerm(r, c);
        }
        return false;
    }

    /** 公历年周期：同月同号（锚点 2/29 在平年于 2/28 提醒） */
    static boolean hitYearly(Calendar c, long anchor) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(anchor);
        if (a.get(Calendar.MONTH) != c.get(Calendar.MONTH)) return false;
        int ad = a.get(Calendar.DAY_OF_MONTH);
        int cd = c.get(Calendar.DAY_OF_MONTH);
        if (cd == ad) return true;
        // A Feb 29 anchor also matches Feb 28, but only in common years; e.g. anchor 2024-02-29
        // rings on 2025-02-28.
        return ad == 29 && a.get(Calendar.MONTH) == Calendar.FEBRUARY
                && cd == 28 && !isLeapYear(c);
    }

    /**
     * 农历年周期：同农历「月/日」号（锚点 30 日在小月回退 29 号提醒）。
     * fallbackPlain=true 时只在平月提醒（锚点落闰月时的回退）。
     * 注意：目标年农历月若无闰月而锚点在闰月，目标月恒平 ≠ 闰，天然排除。
     */
    static boolean hitYLunar(Calendar c, long anchor, boolean fallbackPlain) {
        Lunar.Date a = lunarOf(anchor);
        Lunar.Date d = lunarOf(c.getTimeInMillis());
        if (a == null || d == null) return false;
        // In the normal pass the leap flags must agree, so a plain-month anchor never rings in the
        // leap month with the same number.
        if (!fallbackPlain && d.isLeap() != a.isLeap()) return false;
        if (fallbackPlain && a.isLeap() && d.isLeap()) return false;   // 回退时只认平月
        if (d.month != a.month) return false;
        if (d.day == a.day) return true;
        // 小月：30 日锚点 → 29 日提醒
        return a.day == 30 && d.day == 29 && d.monthDays == 29;
    }

    /** 节气周期：以公历年的节气日定位 */
    static boolean hitTerm(String r, Calendar c) {
        boolean before = r.startsWith("termb:");
        int n = num(r.substring(before ? 6 : 5));
        if (n < 1 || n > 24) return false;
        // Lunar.termMonth fixes the Gregorian month, and Lunar.termDay gives the day for this
        // year; a negative day is treated as no match.
        if (c.get(Calendar.MONTH) + 1 != Lunar.termMonth(n)) return false;
        int td = Lunar.termDay(c.get(Calendar.YEAR), n);
        if (td < 0) return false;
        int cd = c.get(Calendar.DAY_OF_MONTH);
        return before ? cd == td - 1 : cd == td;
    }

    /* ========== 工具 ========== */

    static boolean isLeapYear(Calendar c) {
        int y = c.get(Calendar.YEAR);
        return (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0);
    }

    static Lunar.Date lunarOf(long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart);
        return Lunar.fromSolar(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** 1=周一 … 7=周日 */
    static int isoDow(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);   // 1=周日 … 7=周六
        // Maps Calendar's Sunday-first numbering to Monday-first: Sunday 1 gives (1+5)%7+1 = 7,
        // and Monday 2 gives 7%7+1 = 1.
        return (d + 5) % 7 + 1;
    }

    static long dayStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 大小周的「周」以周一为界；锚点取 1970-01-05（周一） */
    static long anchorMonday() {
        Calendar c = Calendar.getInstance();
        // clear also resets milliseconds, so the anchor is exactly local midnight.
        c.clear();
        c.set(1970, Calendar.JANUARY, 5, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** 向下取整除法（负数也正确向下取整） */
    static long floorDiv(long a, long b) {
        long q = a / b;
        // Java division truncates toward zero. One is subtracted when the remainder is nonzero and
        // the signs differ, e.g. -1/7 gives 0 and then -1, so days before the anchor Monday fall
        // in week -1.
        if ((a % b != 0) && ((a < 0) != (b < 0))) q--;
        return q;
    }

    /** 逗号分隔的星期列表里是否含 dow */
    static boolean hasDow(String list, int dow) {
        if (list == null) return false;
        for (String p : list.split(",")) {
            // Entries that are not plain digits parse to 0, which matches no weekday.
            if (num(p) == dow) return true;
        }
        return false;
    }

    /** 把纯数字串转成 int，非数字/超长返回 0（让 norm/调用方判非法） */
    static int num(String s) {
        if (s == null) return 0;
        s = s.trim();
        int n = 0;
        // An empty string skips the loop and returns 0.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') return 0;
            n = n * 10 + (ch - '0');
            if (n > 100000) return 0;     // 防溢出：任何合法用法都远小于此
        }
        return n;
    }
}
