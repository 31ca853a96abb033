/*
 * Shows a reminder card over the lock screen for one note and lets the user complete it or
 * postpone it. onCreate reads id, title, body and time from the launching intent, wakes the screen
 * and builds the card in code. It starts ReminderService unless the intent's ring extra is set,
 * and schedules finish after RING_MS. The buttons, the notification's snooze action and the back
 * key all pass through stopLocal and ReminderService.stop. Snooze and done also cancel the note's
 * notification, record the result through Reminders and set MainActivity.notesStale. stopLocal and
 * onDestroy release the shared state: the wake lock and the delayed finish.
 */
package cn.draleno.note;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 便签提醒弹窗。
 *
 * 到点后由提醒广播或全屏通知拉起；未带 ring 标记时拉起 [ReminderService] 响铃，本页 60 秒后自动关闭。
 *
 * 用户动作：
 *  - 「完成」：停止响铃、取消通知、标记提醒完成。
 *  - 「稍后 10 分钟」：停止响铃、取消通知，10 分钟后再提醒。
 *
 * 用代码构建的极简 UI，配色随便签主题背景。
 */
public class ReminderActivity extends Activity {

    /**
     * Also sets the partial wake lock timeout: wakeUp holds it for RING_MS plus 30 s, 90 000 ms in
     * total, so the timeout falls after the auto-close.
     */
    static final int RING_MS = 60000;   // 本页展示 60 秒后自动关闭
    /**
     * Minutes passed to Reminders.snooze; also shown in the button label here and in the
     * notification action that ReminderReceiver builds.
     */
    static final int SNOOZE_MIN = 10;

    /**
     * Handler bound to the thread that constructs the activity, which is the main thread; it runs
     * the delayed auto-finish, and onDestroy clears it.
     */
    final Handler ui = new Handler();
    /**
     * Set by wakeUp and released and nulled by stopLocal; stays null if PowerManager is
     * unavailable.
     */
    PowerManager.WakeLock wake;
    boolean quiet = false;
    /**
     * Never null after onCreate's first lines; an empty id closes the page at once unless a snooze
     * is requested.
     */
    String noteId = "";
    String noteTitle = "";
    /**
     * Filled at the start of buildUi; before that, dp() returns 0 for every input.
     */
    float density;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 通知「稍后」按钮直接打开本页带 snooze 标记
        noteId = getIntent() != null ? getIntent().getStringExtra("id") : "";
        if (noteId == null) noteId = "";
        // A snooze request arrives with no title or body, so it is handled before any UI is built
        // and the page finishes without being shown.
        if (getIntent() != null && getIntent().getBooleanExtra("snooze", false)) {
            doSnooze();
            return;
        }
        if (noteId.isEmpty()) {
            finish();
            return;
        }

        // The screen is woken before the content view is set, so the card appears over the lock
        // screen.
        wakeUp();

        String title = getIntent() == null ? null : getIntent().getStringExtra("title");
        // A blank or missing title falls back to the default label; the trimmed value goes to both
        // the header and the service.
        if (title == null || title.trim().isEmpty()) title = "便签提醒";
        noteTitle = title.trim();
        // body may still be null here; preview() maps null to an empty string, so no body row is
        // added.
        String body = getIntent() == null ? "" : getIntent().getStringExtra("body");
        // 0 means no time was given; stamp() then shows the current time.
        long at = getIntent() == null ? 0L : getIntent().getLongExtra("at", 0L);

        buildUi(noteTitle, body, at);

        // 未带 ring 标记时由本页拉起响铃服务
        if (!getIntent().getBooleanExtra("ring", false)) {
            ReminderService.start(this, noteId, noteTitle, body, at);
        }
        // 本页 60 秒后自动关闭
        ui.postDelayed(new Runnable() { public void run() { finish(); } }, RING_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP, a later launch reaches this running page instead of creating a new one.
        // noteId takes the new id; a snooze intent then snoozes that note at once. Otherwise the
        // card keeps the earlier title and body.
        if (intent != null && intent.getStringExtra("id") != null) noteId = intent.getStringExtra("id");
        if (intent != null && intent.getBooleanExtra("snooze", false)) doSnooze();
    }

    /* ==================== 唤醒锁屏 ==================== */
    void wakeUp() {
        try {
            Window w = getWindow();
            // API 27 added activity-level setters for showing over the lock screen and turning the
            // screen on; older releases use the matching window flags.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            // Keep-screen-on and keyguard dismissal are requested on every release level.
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Throwable ignored) {}
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qb:remind");
                // Not reference counted, so the single release in stopLocal frees it no matter how
                // many times acquire ran.
                wake.setReferenceCounted(false);
                wake.acquire(RING_MS + 30000);
            }
        } catch (Throwable ignored) {}
    }

    /* ==================== UI（代码构建，便签配色） ==================== */
    int dp(float v) { return Math.round(v * density); }
    /**
     * Converts through the system display metrics, so it works before density is set.
     */
    int sp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics())); }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }
    static GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }
    TextView tv(String s, float spSize, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        // Adds 3sp of extra spacing on top of the font's normal line height (multiplier 1).
        tv.setLineSpacing(sp(3), 1f);
        return tv;
    }

    void buildUi(final String title, String body, long at) {
        // Must come first, because every dp() call below scales by this value.
        density = getResources().getDisplayMetrics().density;
        int bg = Color.WHITE;
        // Falls back to white if the stored theme colour is missing or cannot be parsed.
        try { bg = Color.parseColor(MainActivity.readThemeBg(this)); } catch (Throwable ignored) {}
        // All card colours follow from this one test: a light theme gives a white card with dark
        // text, a dark theme gives a dark card with light text.
        boolean lightBg = MainActivity.isLightColor(bg);
        int cardBg = lightBg ? 0xFFFFFFFF : 0xFF2A2A2C;
        int titleC = lightBg ? 0xFF22262B : 0xFFEDEDEF;
        int bodyC = lightBg ? 0xFF5C646F : 0xFFB4B7BE;
        int subC = lightBg ? 0xFF8F98A4 : 0xFF8A8D94;

        statusBar(bg);

        // 外框：半透明遮罩 + 居中卡片
        FrameLayout outer = new FrameLayout(this);
        outer.setBackgroundColor(lightBg ? 0x66000000 : 0x99000000);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // Example: at density 2.75, dp(18) = round(49.5) = 50 px corner radius.
        card.setBackgroundDrawable(round(cardBg, dp(18)));
        card.setPadding(dp(20), dp(18), dp(20), dp(16));
        card.setElevation(dp(10));

        // 头部：提醒图标 + 「提醒」
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(android.R.drawable.ic_popup_reminder);
        icon.setColorFilter(0xFF3A2E00);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setBackgroundDrawable(circle(0xFFF5C332));
        icon.setPadding(dp(7), dp(7), dp(7), dp(7));
        LinearLayout.LayoutParams headIconLp = new LinearLayout.LayoutParams(dp(32), dp(32));
        head.addView(icon, headIconLp);
        TextView label = tv("提醒", 14.5f, bodyC, false);
        LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lblLp.leftMargin = dp(10);
        head.addView(label, lblLp);
        card.addView(head);

        // 便签标题
        TextView t = tv(title, 19.5f, titleC, true);
        t.setMaxLines(3);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tLp.topMargin = dp(14);
        card.addView(t, tLp);

        // 便签正文预览
        String preview = preview(body);
        // When nothing readable remains, the body row is left out and the time row follows the
        // title directly.
        if (!preview.isEmpty()) {
            TextView bt = tv(preview, 14.5f, bodyC, false);
            bt.setMaxLines(6);
            bt.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bLp.topMargin = dp(8);
            card.addView(bt, bLp);
        }

        // 时间
        TextView time = tv(stamp(at), 12f, subC, false);
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLp.topMargin = dp(14);
        card.addView(time, mLp);

        // 按钮行：稍后 / 完成
        LinearLayout brow = new LinearLayout(this);
        brow.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity right-aligns the buttons, with done placed last.
        brow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bRowLp.topMargin = dp(16);

        TextView snooze = tv("稍后 " + SNOOZE_MIN + " 分钟", 14.5f, bodyC, false);
        snooze.setGravity(Gravity.CENTER);
        snooze.setPadding(dp(14), dp(9), dp(14), dp(9));
        snooze.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doSnooze(); } });
        brow.addView(snooze, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView done = tv("完成", 14.5f, 0xFF3A2E00, true);
        done.setGravity(Gravity.CENTER);
        done.setBackgroundDrawable(round(0xFFF5C332, dp(19)));
        done.setPadding(dp(24), dp(9), dp(24), dp(9));
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dLp.leftMargin = dp(4);
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doDone(); } });
        brow.addView(done, dLp);

        card.addView(brow, bRowLp);

        // The card spans the width minus 22dp on each side and is centred vertically in the scrim.
        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.gravity = Gravity.CENTER;
        cLp.leftMargin = dp(22);
        cLp.rightMargin = dp(22);
        outer.addView(card, cLp);

        setContentView(outer);
    }

    void statusBar(int bg) {
        boolean light = MainActivity.isLightColor(bg);
        try {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A transparent status bar lets the scrim, laid out full screen, show through behind it.
            w.setStatusBarColor(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = w.getDecorView();
                int v = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                // Light backgrounds need dark status-bar icons, so the flag is set for light and
                // cleared for dark; other visibility bits are kept.
                v = light ? (v | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (v & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                decor.setSystemUiVisibility(v);
            }
        } catch (Throwable ignored) {}
    }

    /* ==================== 正文预览（去 markdown 杂质） ==================== */
    static String preview(String body) {
        if (body == null) return "";
        // Carriage returns are stripped so that CRLF bodies split the same way as LF ones.
        String[] ls = body.replace("\r", "").split("\n");
        StringBuilder out = new StringBuilder();
        int lines = 0;
        // Stops after six kept lines; blank and skipped lines do not count toward the six.
        for (int i = 0; i < ls.length && lines < 6; i++) {
            String l = ls[i].trim();
            if (l.isEmpty()) continue;
            // Drops image lines and fence lines whole; lines inside a code block are still
            // processed like text.
            if (l.startsWith("![") || l.startsWith("```")) continue;
            // Each replace removes one markdown marker: quote prefixes and callout tags such as
            // [!NOTE], then headings and task boxes, then bullets and HTML tags, then bold
            // markers. Example: '> ## **Buy** milk' becomes 'Buy milk', and '- [x] call' becomes
            // 'call'.
            l = l.replaceAll("^>+\\s*", "").replaceAll("\\[![A-Za-z]+\\][+-]?\\s*", "");
            l = l.replaceAll("^#{1,6}\\s+", "").replaceAll("^[-*]\\s+\\[[ xX]\\]\\s*", "");
            l = l.replaceAll("^[-*]\\s+", "").replaceAll("<[^>]+>", "");
            // The non-greedy groups keep the text between each pair of markers; an unmatched '**'
            // stays as typed.
            l = l.replaceAll("\\*\\*(.+?)\\*\\*", "$1").replaceAll("__(.+?)__", "$1");
            l = l.trim();
            // A line that held only markup, such as '- [ ]', is now empty and is skipped.
            if (l.isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(l);
            lines++;
        }
        String s = out.toString();
        // Hard cap of 260 characters on the joined text; the cut can fall mid-word, and trimming
        // can make the result shorter.
        if (s.length() > 260) s = s.substring(0, 260).trim();
        return s;
    }

    static String stamp(long at) {
        long t = at <= 0 ? System.currentTimeMillis() : at;
        // The pattern gives month and day without leading zeros and a 24-hour time, in the
        // device's default time zone.
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(t));
    }

    /* ==================== 行动 ==================== */

    /** 置静音标记并释放唤醒锁，不结束页面。 */
    void stopLocal() {
        quiet = true;
        try {
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignored) {}
        wake = null;
    }

    /**
     * 用户点「稍后」：停止响铃、取消通知，10 分钟后再提醒。
     */
    void doSnooze() {
        stopLocal();                                 // 本页静音 + 释放唤醒锁
        ReminderService.stop(this);                  // 停响铃服务
        cancelNotification();
        try {
            // If scheduling or the toast throws, the error is swallowed and the page still
            // finishes.
            Reminders.snooze(this, noteId, SNOOZE_MIN);  // 推迟 10 分钟后再提醒
            MainActivity.notesStale = true;
            Toast.makeText(this, "已稍后：" + SNOOZE_MIN + " 分钟后再提醒", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
        finish();
    }

    /**
     * 用户点「完成」：停止响铃、取消通知、标记提醒完成。
     */
    void doDone() {
        stopLocal();
        ReminderService.stop(this);
        cancelNotification();
        try {
            Reminders.done(this, noteId);
            MainActivity.notesStale = true;
        } catch (Throwable ignored) {}
        try { Toast.makeText(this, "已完成提醒", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        finish();
    }

    void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the same Reminders.code(noteId) id under which ReminderReceiver posts the
            // notification.
            if (nm != null) nm.cancel(Reminders.code(noteId));
        } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back stops the sound and releases the wake lock, but leaves the notification and the
        // reminder's stored state as they are.
        stopLocal();
        ReminderService.stop(this);
        // 返回键：停止响铃并关闭本页
        finish();
    }

    @Override
    protected void onDestroy() {
        stopLocal();
        // Removes the pending auto-finish so it cannot run after the activity is destroyed.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
