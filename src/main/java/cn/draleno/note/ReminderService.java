/*
 * Runs the ringing phase of a reminder as a foreground service. start() packs the note id, title,
 * body and trigger time into an Intent, and onStartCommand goes foreground at once. It then either
 * keeps the sound already playing for the same note or swaps it through stopSound() and ring(),
 * and posts a self-stop after RING_MS. ring() takes a MediaPlayer (or a Ringtone fallback),
 * looping vibration and a timed wake lock, and stopSound() frees them all. The static byUser flag,
 * set by stop(), tells onDestroy whether to drop the notification or hand it back to
 * ReminderReceiver as an idle reminder.
 */
package cn.draleno.note;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

// 前台服务:提醒触发时拉起,循环播放系统闹钟铃声并震动 1 分钟后自行停止。
// onStartCommand 里第一时间 startForeground,再起铃
public class ReminderService extends Service {

    /**
     * Also sizes the wake-lock timeout in ring(): 60 000 + 30 000 = 90 000 ms, so the lock
     * outlives the self-stop timer by 30 seconds.
     */
    static final int RING_MS = 60_000; // 1 分钟

    // 正在响铃的标志:同一条再次触发时只重置计时、不重复起铃
    static volatile boolean active = false;
    /**
     * Static so stop() can set it from outside the instance before stopService. onStartCommand
     * clears it, so a new trigger after a user stop again gets the idle notification on timeout.
     */
    static volatile boolean byUser = false;  // 用户主动停;onDestroy 据此决定是否转回普通提醒通知
    // 启动服务。失败返回 false 交调用方处理;不抛。
    // at 由调用方直接传入
    public static boolean start(Context ctx, String id, String title, String body) {
        return start(ctx, id, title, body, 0);
    }
    public static boolean start(Context ctx, String id, String title, String body, long at) {
        if (ctx == null || id == null || id.isEmpty()) return false;
        try {
            Intent i = new Intent(ctx, ReminderService.class);
            i.putExtra("id", id);
            i.putExtra("title", title);
            i.putExtra("body", body);
            i.putExtra("at", at);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
            return true;
        } catch (Throwable e) {
            Log.w("QB", "remind service start failed: " + e);
            return false;
        }
    }
    public static void stop(Context ctx) {
        if (ctx == null) return;
        byUser = true; // 用户操作,onDestroy 不再转回普通通知
        try { ctx.stopService(new Intent(ctx, ReminderService.class)); } catch (Throwable e) {}
    }

    final Handler ui = new Handler(Looper.getMainLooper());
    MediaPlayer player;
    Ringtone ringtone;
    Vibrator vib;
    PowerManager.WakeLock wake;
    String noteId = "", curTitle = "", curBody = "", curId = "";
    long curAt = 0;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are reread on every start, so a later trigger overwrites the fields that the
        // notification and onDestroy use.
        noteId = intent == null ? "" : intent.getStringExtra("id");
        curTitle = intent == null ? "" : intent.getStringExtra("title");
        curBody = intent == null ? "" : intent.getStringExtra("body");
        curAt = intent == null ? 0 : intent.getLongExtra("at", 0);
        byUser = false;
        try {
            // Called before any sound setup so the foreground requirement from
            // startForegroundService is met even if preparing the player is slow. If it throws,
            // the service stops without ringing.
            startForeground(nid(), notif(curTitle, curBody)); // 立刻进入前台
        } catch (Throwable e) {
            Log.w("QB", "remind service foreground failed: " + e);
            try { stopSelf(); } catch (Throwable ignore) {}
            return START_NOT_STICKY;
        }
        // curId holds the id that is currently ringing. If note A is ringing and A fires again,
        // the sound is kept and only the timer below restarts. If B fires, A's sound is stopped
        // and B's starts.
        if (active && noteId.equals(curId)) {
            // 同一条还在响:不重复起铃,只重置计时,避免叠响
            Log.i("QB", "remind service: already ringing " + noteId + ", reset timer");
        } else {
            stopSound(); // 不同条或已停:清掉旧铃
            curId = noteId;
            ring();
        }
        // 刷新前台通知为当前这条
        try { startForeground(nid(), notif(curTitle, curBody)); } catch (Throwable ignore) {}

        // 1 分钟后停止服务(重复触发时重新计时)
        ui.removeCallbacksAndMessages(null);
        // The removeCallbacksAndMessages(null) just before drops the earlier stop, so each trigger
        // gets a full RING_MS from now rather than from the first trigger.
        ui.postDelayed(new Runnable() { @Override public void run() {
            try { stopSelf(); } catch (Throwable ignore) {}
        }}, RING_MS);

        return START_NOT_STICKY;
    }

    int nid() { return Reminders.code(noteId); }
    // 用调用方传来的内容构建前台通知
    Notification notif(String title, String body) {
        return ReminderReceiver.buildNotif(this, noteId, title, body, curAt, 0, true);
    }
    PendingIntent openPi() {
        try {
            // 打开提醒页,带上便签 id 和响铃标记
            Intent i = new Intent(this, ReminderActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("id", noteId); i.putExtra("ring", true);
            // A request code derived from the note id gives one PendingIntent per note;
            // FLAG_UPDATE_CURRENT rewrites its extras when it is reused.
            return PendingIntent.getActivity(this, Reminders.code(noteId), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable e) { return null; }
    }

    void ring() {
        active = true;
        // 系统"闹钟"铃声循环播放,计时到后 stopSelf → stopSound 停
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            Uri uri = alarmUri();
            player.setDataSource(this, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
            Log.i("QB", "remind ring " + uri + " playing=" + player.isPlaying());
        } catch (Throwable e) {
            Log.w("QB", "remind ring failed: " + e);
            // 播放器失败:退回 Ringtone 播默认闹钟铃声
            try {
                Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(this, u);
                if (ringtone != null) { ringtone.play(); Log.i("QB", "remind ringtone fallback " + u); }
            } catch (Throwable ignore) {}
        }
        // 震动(循环),由 stopSound 停
        try {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib != null) {
                long[] pat = {0, 800, 400, 800};
                // Repeat index 0 loops the whole pattern until stopSound() calls cancel().
                if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pat, 0));
                else vib.vibrate(pat, 0);
            }
        } catch (Throwable ignore) {}
        // 持部分唤醒锁,最长 RING_MS + 30 秒,不长期耗电
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qb:ring");
                // Not reference-counted, so the single release() in stopSound frees it; the
                // timeout frees it anyway after 90 seconds.
                wake.setReferenceCounted(false);
                wake.acquire(RING_MS + 30_000);
            }
        } catch (Throwable ignore) {}
    }

    // 系统"闹钟"铃声;取不到退默认闹钟铃声
    static Uri alarmUri() {
        Uri u = Settings.System.DEFAULT_ALARM_ALERT_URI;
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return u;
    }

    void stopSound() {
        // Clears the static flag first so a later trigger starts a new ring. Each resource is
        // released in its own try so one failure leaves none of the others running, and the fields
        // are nulled so a second call does nothing.
        active = false;
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Throwable ignore) {}
        player = null;
        try { if (ringtone != null && ringtone.isPlaying()) ringtone.stop(); } catch (Throwable ignore) {}
        ringtone = null;
        try { if (vib != null) vib.cancel(); } catch (Throwable ignore) {}
        vib = null;
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignore) {}
        wake = null;
    }

    @Override public void onDestroy() {
        stopSound();
        ui.removeCallbacksAndMessages(null);
        try {
            // true removes the notification. false detaches it from the service, and repostIdle
            // then posts the note as an ordinary reminder.
            if (byUser) stopForeground(true);
            else {
                // 非用户停(计时到或被系统停):保留通知,转回普通提醒通知
                stopForeground(false);
                ReminderReceiver.repostIdle(this, noteId, curTitle, curBody, curAt);
            }
        } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
