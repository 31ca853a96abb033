/*
 * Keeps a foreground service with an ongoing progress notification alive while a sync runs.
 * begin() starts it with the first text, update() reposts the same id with new text, and finish()
 * posts a separate result that can be dismissed. end() stops the service or, when no instance is
 * alive, cancels the progress notification, and a start that arrives after it stops at once. The
 * static running flag and inst pointer tell these static calls whether the service exists.
 */
package cn.draleno.note;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// 前台服务:同步期间拉起,通知栏显示"正在同步…" ongoing 通知
// finish(text) 另发一条结果通知(点击后自动消失),end() 停止服务并移除进度通知
public class SyncService extends Service {

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
        // running is set only after startForeground succeeds; on failure it stays false, so later
        // update() calls post nothing.
        try { startForeground(ID, build(this, text != null ? text : "正在同步…")); running = true; }
        catch (Exception e) { Log.e("QB","startForeground failed",e); }
        if (!wanted) stop(); // end() came before this start arrived
        return START_NOT_STICKY; // 被杀后不自重启
    }
    /**
     * Clears running first so an update() arriving meanwhile doesn't repost the progress
     * notification as it is removed.
     */
    void stop() { running = false; try { stopForeground(true); } catch (Exception ignore) {} stopSelf(); }

    static volatile boolean running = false;
    /** Set by begin() and cleared by end(), so a start that arrives after end() stops at once. */
    static volatile boolean wanted = false;
    /**
     * Set in onCreate and cleared in onDestroy. end() copies it into a local because it can be
     * cleared between the check and the call.
     */
    static volatile SyncService inst = null;
    @Override public void onCreate() { super.onCreate(); inst = this; }
    @Override public void onDestroy() { inst = null; running = false; super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }

    static final int ID = 20802;
    static final int ID_DONE = 20803;
    static final String CH = "qb_sync";
    static final String EXTRA_TEXT = "text";
    static final String ACTION_START = "cn.draleno.note.SYNC_START";

    static void ensureChannel(Context c, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || nm == null) return;
        // Called before every build. Re-creating an existing channel does not reset the user's
        // settings for it, and low importance with a null sound keeps progress posts silent.
        NotificationChannel ch = new NotificationChannel(CH, "云端同步", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    static Notification build(Context c, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel(c, nm);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, CH)
            : new Notification.Builder(c);
        // Only alerting once keeps repeated update() posts under the same id quiet.
        b.setSmallIcon(android.R.drawable.stat_notify_sync)
         .setContentTitle("轻便签 · 正在同步云端")
         .setContentText(text)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        try {
            Intent i = new Intent(c, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // finish() builds the same intent with request code 0, so both notifications share one
            // PendingIntent.
            b.setContentIntent(PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ignore) {}
        return b.build();
    }

    // 启动同步前台服务
    static void begin(Context c, String text) {
        wanted = true;
        try {
            Intent i = new Intent(c, SyncService.class);
            i.putExtra(EXTRA_TEXT, text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) { Log.e("QB","SyncService.begin failed",e); }
    }

    // 刷新通知文案(只在 service 还在跑时)
    static void update(Context c, String text) {
        // Without this check, a late update would post a fresh ongoing notification under ID after
        // the service is gone, with nothing left to cancel it.
        if (!running) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID, build(c, text));
        } catch (Exception ignore) {}
    }

    // 发结果通知(点击后自动消失)
    // ID_DONE 单独 id:不占用前台服务通知 ID,服务停止时不会带走结果通知
    static void finish(Context c, String text) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannel(c, nm);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CH)
                : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.stat_notify_sync)
             .setContentTitle("轻便签 · 云端同步")
             .setContentText(text)
             .setAutoCancel(true)
             .setOnlyAlertOnce(true);
            try {
                Intent i = new Intent(c, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                b.setContentIntent(PendingIntent.getActivity(c, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception ignore) {}
            nm.notify(ID_DONE, b.build());
        } catch (Exception ignore) {}
    }

    // 停止服务;即便 inst 已 null 仍清掉进度通知
    static void end(Context c) {
        wanted = false;
        SyncService s = inst;
        // With no live instance, only the flag and the progress notification are cleared; the
        // result under ID_DONE is left alone.
        if (s != null) s.stop(); else {
            running = false;
            try { NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); if (nm != null) nm.cancel(ID); } catch (Exception ignore) {}
        }
    }
}
