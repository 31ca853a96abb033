/*
 * Turns each note's reminder time into one AlarmManager alarm whose broadcast carries id, title,
 * clipped body and time to ReminderReceiver. schedule() sets or cancels that alarm from the note's
 * fields. snooze(), done() and advance() first rewrite remind or cycle through Store and flush
 * before calling schedule(), and scheduleAll() does this for every reminder note. code(id) ties
 * the PendingIntents of pi() and cancel() together, so each note has at most one pending alarm;
 * advance() and scheduleAll() do their Store work on new threads.
 */
package cn.draleno.note;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

// 提醒调度:每条便签一个闹钟,优先 setAlarmClock,失败时降级为精确闹钟
public class Reminders {

    static final String ACTION = "cn.draleno.note.REMIND";
    static final int BODY_CLIP = 180; // 提醒通知展示用的内容上限

    // 正文截到通知要展示的前段(180 字且尽量在行界断)
    static String clip(String s) {
        if (s == null) return "";
        s = s.replace("\r", "").trim();
        if (s.length() <= BODY_CLIP) return s;
        int cut = s.lastIndexOf('\n', BODY_CLIP);
        // Example: a 300-char body whose last newline at or before index 180 is at 120 is cut to
        // 120 chars. If that newline is before index 40, or there is none (-1), the cut is at
        // exactly 180.
        if (cut < 40) cut = BODY_CLIP;
        return s.substring(0, cut).trim();
    }

    /**
     * Used as the PendingIntent request code here and as the notification id in ReminderService.
     * The mask keeps it non-negative even when Math.abs(Integer.MIN_VALUE) stays negative, and
     * null or empty ids all map to 0.
     */
    static int code(String uid) {
        if (uid == null || uid.isEmpty()) return 0;
        return Math.abs(uid.hashCode()) & 0x7fffffff;
    }

    // 同 (id) 多次调度覆盖同一个 PendingIntent，保证幂等

    static PendingIntent pi(Context c, Store.Note n) {
        // 携带便签标题、截断后的正文和提醒时间
        try {
            Intent it = new Intent(c, ReminderReceiver.class);
            it.setAction(ACTION);
            it.putExtra("id", n.id); it.putExtra("title", n.title); it.putExtra("body", clip(n.body));
            it.putExtra("at", n.remind);
            // Extras play no part in PendingIntent matching, so component, action and request code
            // identify it. FLAG_UPDATE_CURRENT then replaces the old extras with the note's
            // current ones.
            return PendingIntent.getBroadcast(c, code(n.id), it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable e) { return null; }
    }
    // 点击闹钟状态栏图标：带用户回主界面
    static PendingIntent showPi(Context c) {
        try {
            Intent i = new Intent(c, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // One fixed request code, so every alarm shares this single show intent.
            return PendingIntent.getActivity(c, 19266, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable e) { return null; }
    }

    static AlarmManager am(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    static void schedule(Context c, Store.Note n) {
        if (c == null || n == null) return;
        // 已删除、提醒关闭、无提醒时间或时间已过:取消闹钟
        if (n.trashed || n.remindOff || n.remind <= 0) { cancel(c, n.id); return; }
        // A past time is never fired late; done, advance and scheduleAll compute the next repeat
        // before calling here.
        if (n.remind <= System.currentTimeMillis()) { cancel(c, n.id); return; } // 调用方自己处理循环
        AlarmManager m = am(c);
        PendingIntent p = pi(c, n);
        if (m == null || p == null) return;
        try {
            // An alarm set with an equal PendingIntent replaces the earlier one, so rescheduling a
            // note moves its alarm rather than adding another.
            m.setAlarmClock(new AlarmManager.AlarmClockInfo(n.remind, showPi(c)), p);
            Log.i("QB", "schedule: set alarm id=" + n.id + " at=" + n.remind);
            return;
        } catch (Throwable e) {
            Log.w("QB", "schedule: setAlarmClock failed " + e);
        }
        // setAlarmClock 失败时降级
        try {
            if (Build.VERSION.SDK_INT >= 23)
                m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.remind, p);
            else
                m.setExact(AlarmManager.RTC_WAKEUP, n.remind, p);
        } catch (Throwable ignore) {}
    }

    static void cancel(Context c, String id) {
        if (c == null || id == null || id.isEmpty()) return;
        try {
            AlarmManager m = am(c); if (m == null) return;
            // 用 FLAG_NO_CREATE:只拿已存在的 PI,避免为取消而新建
            Intent it = new Intent(c, ReminderReceiver.class);
            it.setAction(ACTION);
            // Built without extras, yet it still matches the one pi() made. Cancelling p as well
            // as the alarm also removes the PendingIntent itself.
            PendingIntent p = PendingIntent.getBroadcast(c, code(id), it,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (p == null) return;
            m.cancel(p);
            p.cancel();
        } catch (Throwable ignore) {}
    }

    // 稍后提醒:把 remind 改为"当前分钟再加 minutes 分钟"，走同样的调度
    static boolean snooze(Context c, String id, int minutes) {
        Store s = new Store(c);
        Store.Note n = s.byIdLight(id);
        if (n == null || n.trashed) return false;
        // Rounds down to the whole minute before adding: at 10:03:25 with minutes 5, the new time
        // is 10:08:00.
        n.remind = (System.currentTimeMillis() / 60000L + minutes) * 60000L;
        s.flush(n);
        schedule(c, n);
        return true;
    }
    // 标记完成:
    // 提醒还在未来:只重新调度;否则按周期推到下一拍,无下一拍则结束提醒
    static boolean done(Context c, String id) {
        Store s = new Store(c);
        Store.Note n = s.byIdLight(id);
        if (n == null) return false;
        long now = System.currentTimeMillis();
        if (n.remind > now) {
            schedule(c, n);
            return true;
        }
        // 以上次提醒时间为基准(没有则用当前时间)求下一拍
        long nxt = Cycles.next(n.cycle, n.remind > 0 ? n.remind : now);
        if (nxt > 0) {
            n.remind = nxt;
            s.flush(n);
            schedule(c, n);
            return true;
        }
        // 无可推进拍:首页便签标记为已完成并关闭提醒;其余清空提醒时间和周期
        if (n.remindHome) {
            n.remindOff = true;
            n.remindDone = true;
            s.flush(n);
            cancel(c, id);
            return true;
        }
        n.remind = 0;
        n.cycle = "";
        s.flush(n);
        cancel(c, id);
        return true;
    }

    // 响铃后的推进:仅对重复提醒,把 remind 推到本次触发之后的下一拍并重新调度
    // 若 remind 已是另一个未来时间(有新预约),不动
    static void advance(Context c, final String id, final long triggeredAt) {
        if (c == null || id == null || id.isEmpty()) return;
        final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        new Thread(new Runnable() { public void run() {
            try {
                Store s = new Store(app);
                Store.Note n = s.byIdLight(id);
                if (n == null || n.trashed) return;
                if (!Cycles.isRepeat(n.cycle)) return; // 非重复提醒不推进
                long now = System.currentTimeMillis();
                // Returns when remind already points to another future time. When remind equals
                // triggeredAt, it still advances even if the alarm fired a little early, e.g.
                // remind = triggeredAt = T and now = T − 200 ms.
                if (n.remind > now && (triggeredAt <= 0 || n.remind != triggeredAt)) return;
                // 基准:本次触发时刻;未传入时用 remind
                long base = triggeredAt <= 0 ? n.remind : triggeredAt;
                long nxt = Cycles.next(n.cycle, base);
                if (nxt <= 0) return;
                n.remind = nxt;
                s.flush(n);
                schedule(app, n);
                Log.i("QB", "advance: id=" + id + " cycle=" + n.cycle + " next=" + nxt);
            } catch (Throwable e) { Log.w("QB", "advance failed: " + e); }
        } }).start();
    }

    // 全量重调度(后台线程):未删除且有提醒时间的便签重新设闹钟;
    // 已过期的按周期推到下一拍再设;提醒关闭的取消闹钟
    static void scheduleAll(final Context ctx) {
        new Thread(new Runnable() { public void run() {
            try {
                Store s = new Store(ctx);
                List<Store.Note> all = s.reminders();
                long now = System.currentTimeMillis();
                int n = 0, skip = 0;
                for (Store.Note x : all) {
                    if (x == null || x.trashed) continue;
                    if (x.remind <= 0) { skip++; continue; }           // 无提醒时间
                    if (x.remindOff) { cancel(ctx, x.id); skip++; continue; } // 提醒已关
                    if (x.remind <= now) {
                        // 过期:推到下一拍并保存,不立刻触发
                        long nxt = Cycles.next(x.cycle, x.remind);
                        if (nxt > 0) {
                            x.remind = nxt; s.flush(x); schedule(ctx, x); n++;
                        } else skip++;
                        continue;
                    }
                    schedule(ctx, x); n++;
                }
                Log.i("QB", "scheduleAll: set=" + n + " skip=" + skip + " now=" + now);
            } catch (Throwable e) {
                Log.w("QB", "scheduleAll failed: " + e);
            }
        } }).start();
    }

}
