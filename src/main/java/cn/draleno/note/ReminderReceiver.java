/*
 * Handles two broadcasts: the scheduled REMIND action and the notification's stop-ring action. On
 * REMIND it starts ReminderService, posts a silent notification and tries to open
 * ReminderActivity. If a step fails, it escalates the notification to a full-screen or ringing
 * one, then asks Reminders to advance to the next time. Every notification for a note is posted
 * under Reminders.code(id), so each escalation replaces the previous one instead of stacking. The
 * PendingIntents built here carry the extras that ReminderActivity reads: id, title, body, at and
 * snooze.
 */
package cn.draleno.note;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**
 * 便签提醒广播：到点时拉起响铃服务、发通知并弹出提醒页，随后推进下一次提醒。
 * 同时处理通知上的「停止铃声」按钮。
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Once a channel is created, the system keeps its sound and vibration settings, so loud,
     * full-screen and silent behaviour each need their own id.
     */
    static final String CH_ALARM = "qb_alarm_v2";      // 响铃通道（闹钟铃声 + 振动）
    static final String CH_SILENT = "qb_remind_quiet"; // 静默通道（无声无振动）
    static final String CH_FULL  = "qb_alarm_v3";      // 全屏弹窗通道（高优先级，无铃声）

    static final int MODE_QUIET = 0;   // 静默通知
    static final int MODE_FULL  = 1;   // 高优先级 + 全屏弹窗
    static final int MODE_LOUD  = 2;   // 闹钟铃声 + 振动 + 全屏弹窗
    /** 「停止铃声」按钮动作：停止响铃服务并取消该便签通知。 */
    static final String ACTION_STOP_RING = "cn.draleno.note.STOP_RING";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;

        // 通知上的「停止铃声」：停止响铃服务并取消通知
        if (ACTION_STOP_RING.equals(intent.getAction())) {
            String id = intent.getStringExtra("id");
            ReminderService.stop(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id is treated as empty, so code() still gets a string and the cancel call
            // is still made.
            if (nm != null) nm.cancel(Reminders.code(id == null ? "" : id));
            Toast.makeText(ctx, "铃声已停止", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any other action is ignored.
        if (!Reminders.ACTION.equals(intent.getAction())) return;

        String id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // A missing time defaults to now, which then feeds the notification's open intent and
        // Reminders.advance.
        long at = intent.getLongExtra("at", System.currentTimeMillis());
        if (id == null || id.isEmpty()) {
            Log.w("QB", "remind broadcast without id, ignore");
            return;
        }
        if (title == null || title.trim().isEmpty()) title = "便签提醒";
        if (body == null) body = "";

        // === 先拉起响铃服务 ===
        boolean startedRing = ReminderService.start(ctx, id, title, body);

        // === 发静默通知 ===
        notifyRemind(ctx, id, title, body, at, MODE_QUIET, startedRing);

        // === 拉起提醒页（显式），失败再发全屏弹窗通知 ===
        if (!launch(ctx, id, title, body, at)) {
            // Posting under the same id replaces the silent notification with a high-priority
            // full-screen one.
            notifyRemind(ctx, id, title, body, at, MODE_FULL, startedRing);
        }

        // === 响铃服务未启动时：发响铃通知 ===
        if (!startedRing) {
            // Without the service, the notification itself must make the sound; ringing is false,
            // so it can be swiped away and has no stop button.
            notifyRemind(ctx, id, title, body, at, MODE_LOUD, false);
        }

        // === 推进到下一次提醒 ===
        Reminders.advance(ctx, id, at);
    }

    /** 拉起提醒页 Activity。返回是否成功启动（不保证一定可见）。 */
    boolean launch(Context ctx, String id, String title, String body, long at) {
        try {
            Intent i = new Intent(ctx, ReminderActivity.class);
            // SINGLE_TOP routes a repeat reminder into an already open page through onNewIntent.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("id", id);
            i.putExtra("title", title);
            i.putExtra("body", body);
            i.putExtra("at", at);
            ctx.startActivity(i);
            // True only means startActivity did not throw; limits on background starts may still
            // keep the page hidden.
            return true;
        } catch (Throwable t) {
            Log.w("QB", "remind launch failed: " + t);
            return false;
        }
    }

    /**
     * 发提醒通知。mode 决定通道：
     *  - QUIET：静默通知
     *  - FULL ：高优先级 + 全屏弹窗
     *  - LOUD ：闹钟铃声 + 振动 + 全屏弹窗
     * ringing 为 true 时通知常驻并带「停止铃声」按钮。
     */
    @SuppressWarnings("deprecation")
    static void notifyRemind(Context ctx, String id, String title, String body,
                             long at, int mode, boolean ringing) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = buildNotif(ctx, id, title, body, at, mode, ringing);
        if (n == null) return;
        try { nm.notify(Reminders.code(id), n); } catch (Throwable ignored) {}
    }
    /**
     * Reposts the note's notification as a plain silent one, replacing any ringing version under
     * the same id.
     */
    static void repostIdle(Context ctx,String id,String title,String body,long at){notifyRemind(ctx,id,title,body,at,MODE_QUIET,false);}
    /**
     * 构建提醒通知；Android O+ 先建对应通道。
     */
    static Notification buildNotif(Context ctx, String id, String title, String body, long at, int mode, boolean ringing) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return null;
        boolean loud = mode == MODE_LOUD;
        // QUIET uses the silent channel, FULL the full-screen channel and LOUD the alarm channel.
        String chan = mode == MODE_QUIET ? CH_SILENT : (mode == MODE_FULL ? CH_FULL : CH_ALARM);
        // 建通道（Android O+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int imp = mode == MODE_QUIET ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel ch = new NotificationChannel(chan,
                    loud ? "便签闹钟" : "便签提醒", imp);
            if (loud) {
                // 响铃：闹钟铃声 + 振动
                ch.setSound(alarmUri(), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ch.enableVibration(true);
                // Vibration pattern: start at once, vibrate 800 ms, pause 400 ms, vibrate 800 ms.
                ch.setVibrationPattern(new long[]{0, 800, 400, 800});
            } else {
                ch.setSound(null, null);
                ch.enableVibration(false);
            }
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setShowBadge(true);
            try { nm.createNotificationChannel(ch); } catch (Throwable ignored) {}
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, chan);
        else b = new Notification.Builder(ctx);

        // Example: while ringing with an empty body, the text shows the stop hint; when not
        // ringing with an empty body, it shows the tap prompt.
        String text = ringing
                ? (body != null && !body.isEmpty() ? body + " · 正在响铃" : "正在响铃 · 点右侧停止")
                : (body != null && !body.isEmpty() ? body : "点开查看");
        PendingIntent open = openPi(ctx, id, title, body, at);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(ringing ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // 响铃期间常驻不可滑（靠动作按钮停）；否则 autoCancel 可滑掉
        if (ringing) b.setOngoing(true).setAutoCancel(false);
        else b.setOngoing(false).setAutoCancel(true);

        if (open != null) b.setContentIntent(open);
        // 非静默通知带全屏弹窗
        if (open != null && mode != MODE_QUIET) b.setFullScreenIntent(open, true);
        // The snooze action is always added; it opens ReminderActivity with the snooze extra,
        // which snoozes and finishes without showing the card.
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_popup_reminder, "稍后 " + ReminderActivity.SNOOZE_MIN + " 分钟",
                snoozePi(ctx, id)).build());
        // 响铃期间给第二个按钮：停止铃声
        if (ringing) {
            b.addAction(new Notification.Action.Builder(android.R.drawable.ic_delete, "停止铃声",
                    stopRingPi(ctx, id)).build());
        }
        // 老版没通道：直接在通知上设默认提示
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setDefaults(loud ? Notification.DEFAULT_SOUND : 0);
            if (loud) b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        // A null result makes notifyRemind post nothing.
        try { return b.build(); } catch (Throwable t) { return null; }
    }

    /** 通知上「停止铃声」的点开：广播到本 Receiver 停止响铃并取消通知。 */
    static PendingIntent stopRingPi(Context ctx, String id) {
        try {
            Intent i = new Intent(ctx, ReminderReceiver.class);
            i.setAction(ACTION_STOP_RING);
            i.putExtra("id", id);
            // XOR gives this broadcast a request code of its own, separate from the note's open
            // and snooze intents.
            return PendingIntent.getBroadcast(ctx, Reminders.code(id) ^ 0x33CC, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) { return null; }
    }

    static Uri alarmUri() {
        Uri u = Settings.System.DEFAULT_ALARM_ALERT_URI;
        // Falls back to RingtoneManager's default alarm if the settings URI is null.
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return u;
    }

    static PendingIntent openPi(Context ctx, String id, String title, String body, long at) {
        try {
            Intent open = new Intent(ctx, ReminderActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("id", id);
            open.putExtra("title", title);
            open.putExtra("body", body);
            open.putExtra("at", at);
            // The request code is per note, so different notes keep separate intents, while a
            // repeat for the same note refreshes its extras through FLAG_UPDATE_CURRENT.
            return PendingIntent.getActivity(ctx, Reminders.code(id), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) { return null; }
    }

    static PendingIntent snoozePi(Context ctx, String id) {
        try {
            Intent snooze = new Intent(ctx, ReminderActivity.class);
            snooze.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            snooze.putExtra("id", id);
            snooze.putExtra("snooze", true);
            // open and snooze target the same activity, and extras do not count when
            // PendingIntents are matched; without the XOR they would share one intent, and
            // FLAG_UPDATE_CURRENT would overwrite one's extras with the other's.
            return PendingIntent.getActivity(ctx, Reminders.code(id) ^ 0x5A5A, snooze,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable t) { return null; }
    }
}
