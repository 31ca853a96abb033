/*
 * Joins the page and the app: MainActivity adds it to the WebView as "App". The page calls the
 * @JavascriptInterface methods on a background thread and gets JSON back: {"ok":true,"data":…} or
 * {"ok":false,"msg":…} when Store refused (null, false, -1 or ""). View work goes through the
 * activity's UI thread, and answers that come later reach the page through MainActivity.runJs.
 */
package cn.draleno.note;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each page call either answers at once from Store and the shared preferences, or starts work and
 * answers later through a named page callback such as onImage, onRecord, onShare or onSyncDone;
 * each callback script first checks that the function exists, so a page without it is skipped.
 * Calls that change notes end with changed() so the widget list reloads, and calls that change
 * reminder times reschedule alarms through Reminders. A few fields hold state shared across
 * threads: the unlock flag, the last system font signature and the current recording.
 * onPickResult, onFontResult, notifyPermDone and permDenied are plain public methods that the
 * activity calls with results.
 */
public class Bridge {
    /**
     * These preference keys live in the MainActivity.PREF file. KEY_PIN holds the SHA-256 hex of
     * the PIN, never the digits themselves.
     */
    static final String KEY_KEEP_DAYS = "trash_keep_days", KEY_STARS_DONE = "legacy_stars_done",
        KEY_PIN = "lock_pin", KEY_FONT = "font_mode", KEY_DAV_URL = "dav_url",
        KEY_DAV_USER = "dav_user", KEY_DAV_PASS = "dav_pass";
    /**
     * This trash retention period applies until setKeepDays stores another value; scheduleAll and
     * info read it too.
     */
    static final int DEF_KEEP_DAYS = 30;

    final MainActivity act;
    final Store store;
    /**
     * The unlock state is per process: it starts false on every launch and is set by setPin or by
     * a correct unlock. It is volatile because the JavaScript bridge thread and the UI thread both
     * touch it.
     */
    volatile boolean unlocked = false;
    /**
     * This is the signature of the system font last sent to the page. Font worker threads write
     * it, and setFontMode clears it so the next check reapplies the font.
     */
    volatile String sysFontSig = "";
    /**
     * recorder is non-null only between a successful start and releaseRecorder. recFile and
     * recSession stay set afterwards, so recordStop can still report them.
     */
    MediaRecorder recorder; File recFile; long recSession = -1;

    public Bridge(MainActivity act) {
        this.act = act;
        this.store = new Store(act);
    }

    SharedPreferences prefs() { return act.getSharedPreferences(MainActivity.PREF, Context.MODE_PRIVATE); }
    /**
     * This posts to the main thread and returns at once, so any result must go back to the page by
     * callback.
     */
    void ui(Runnable r) { act.runOnUiThread(r); }

    // ===== JSON =====
    static String ok(Object data) {
        JSONObject o = new JSONObject();
        // A null data becomes JSON null, so the page always finds a data key.
        try { o.put("ok", true); o.put("data", data == null ? JSONObject.NULL : data); } catch (Exception ignore) {}
        return o.toString();
    }
    static String no(String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("msg", msg); } catch (Exception ignore) {}
        return o.toString();
    }
    /**
     * This builds the page's form of a note. With body false, the full text is replaced by a
     * one-line preview with newlines turned into spaces. deleted is true when the note has no file
     * path.
     */
    static JSONObject json(Store.Note n, boolean body) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", n.id); o.put("title", n.title); o.put("group", n.group);
            o.put("star", n.star); o.put("pin", n.pin); o.put("remind", n.remind); o.put("cycle", n.cycle);
            o.put("remindOff", n.remindOff); o.put("remindHome", n.remindHome); o.put("remindDone", n.remindDone);
            o.put("created", n.created); o.put("updated", n.updated); o.put("trashed", n.trashed);
            o.put("diary", n.diary); o.put("diaryDate", n.diaryDate); o.put("deleted", n.path.isEmpty());
            String b = n.body == null ? "" : n.body;
            if (body) o.put("body", b);
            else o.put("preview", ReminderActivity.preview(b).replace('\n', ' '));
        } catch (Exception ignore) {}
        return o;
    }
    /**
     * Lists always use the preview form; single-note answers call json with body true.
     */
    static JSONArray list(List<Store.Note> ns) {
        JSONArray a = new JSONArray();
        for (Store.Note n : ns) a.put(json(n, false));
        return a;
    }
    /**
     * This accepts either a JSON array of ids or one bare id. ["a","b"] gives {a, b}, while abc
     * fails to parse and gives {abc}. A null or empty string gives an empty set.
     */
    static Set<String> ids(String arr) {
        Set<String> s = new HashSet<>();
        try { JSONArray a = new JSONArray(arr); for (int i = 0; i < a.length(); i++) s.add(a.getString(i)); }
        catch (Exception e) { if (arr != null && !arr.isEmpty()) s.add(arr); }
        return s;
    }
    /**
     * This turns a Store count into an answer: 3 gives ok with data 3, while 0 gives a refusal
     * reading 没有 followed by the given noun.
     */
    static String count(int n, String what) { return n > 0 ? ok(n) : no("没有" + what); }

    // 数据改动后：刷新桌面卡片
    void changed() {
        // This reloads the list of every placed widget. Any Throwable is swallowed, so a widget
        // problem never fails the page call that changed the data.
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(act);
            int[] w = m.getAppWidgetIds(new ComponentName(act, NoteWidget.class));
            m.notifyAppWidgetViewDataChanged(w, R.id.widget_list);
        } catch (Throwable ignore) {}
    }

    // ===== 启动 / 退出 =====
    // 启动时：重排提醒闹钟、清扫回收站、一次性迁移旧星标
    public void scheduleAll() {
        // Alarms are rescheduled on the calling thread, while trash sweeping and the star
        // migration run on a new thread.
        Reminders.scheduleAll(act);
        new Thread(new Runnable() { public void run() {
            try {
                store.sweepTrash(prefs().getInt(KEY_KEEP_DAYS, DEF_KEEP_DAYS));
                // The done flag is written only after migrateLegacyStars returns. If it throws,
                // the flag stays unset and the migration runs again on the next start.
                if (!prefs().getBoolean(KEY_STARS_DONE, false)) {
                    store.migrateLegacyStars();
                    prefs().edit().putBoolean(KEY_STARS_DONE, true).apply();
                }
            } catch (Throwable t) { Log.w("QB", "start sweep failed " + t); }
        } }).start();
    }

    /** 页面就绪：撤闪屏，再处理启动时带来的卡片动作或外部打开。 */
    @JavascriptInterface public void ready() {
        // The splash is hidden first. The launch intent is then replayed through onNewIntent on
        // the UI thread, the same step unlock uses once the PIN is accepted.
        act.hideSplash();
        ui(new Runnable() { public void run() { act.onNewIntent(act.getIntent()); } });
    }
    @JavascriptInterface public void exitApp() { ui(new Runnable() { public void run() { act.finish(); } }); }
    @JavascriptInterface public String info() {
        JSONObject o = new JSONObject();
        try { o.put("root", store.root.getAbsolutePath()); o.put("keepDays", prefs().getInt(KEY_KEEP_DAYS, DEF_KEEP_DAYS)); }
        catch (Exception ignore) {}
        return ok(o);
    }

    // ===== 便签 =====
    /** 首页（或某分组）的便签：不含日记，置顶在前，再按更新时间新到旧。卡片也用它。 */
    static List<Store.Note> home(Store store, String group) {
        // This reads every note through all(false) and keeps the non-diary ones whose group
        // matches; a null or empty group keeps every group.
        List<Store.Note> r = new ArrayList<>();
        for (Store.Note n : store.all(false))
            if (!n.diary && (group == null || group.isEmpty() || group.equals(n.group))) r.add(n);
        // Example: a pinned note updated at 5 sorts before an unpinned note updated at 9. Between
        // two unpinned notes, the one updated at 9 comes before the one updated at 5.
        Collections.sort(r, (a, b) -> a.pin != b.pin ? (a.pin ? -1 : 1) : Long.compare(b.updated, a.updated));
        return r;
    }
    @JavascriptInterface public String notes(String group) { return ok(list(home(store, group))); }
    @JavascriptInterface public String note(String id) {
        Store.Note n = store.byId(id);
        return n == null ? no("便签不存在") : ok(json(n, true));
    }
    @JavascriptInterface public String save(String id, String title, String body, String group) {
        // When byId finds an existing note, its pin state and reminder time are passed on, so
        // saving text does not reset them. A new id starts unpinned with remind 0.
        Store.Note ex = id == null || id.isEmpty() ? null : store.byId(id);
        // The title is trimmed, but the body is kept exactly as typed.
        Store.Note n = store.save(id, title == null ? "" : title.trim(), body == null ? "" : body, group,
                ex != null && ex.pin, ex == null ? 0 : ex.remind);
        if (n == null) return no("不能保存到这个分组");
        changed(); return ok(json(n, true));
    }
    /**
     * pin calls changed() even when nothing was pinned. star skips changed(), so starring does not
     * reload the widget.
     */
    @JavascriptInterface public String pin(String ids, boolean on) { String r = count(store.pinNotes(ids(ids), on), "可置顶的便签"); changed(); return r; }
    @JavascriptInterface public String star(String ids, boolean on) { return count(store.starNotes(ids(ids), on), "可加星的便签"); }
    @JavascriptInterface public String move(String ids, String group) { String r = count(store.moveNotes(ids(ids), group), "可移动的便签"); changed(); return r; }
    @JavascriptInterface public String delete(String ids) {
        Set<String> s = ids(ids);
        int n = 0;
        // A single id goes straight to store.delete once its alarm is cancelled.
        if (s.size() == 1) { String id = s.iterator().next(); Reminders.cancel(act, id); n = store.delete(id) ? 1 : 0; }
        else {
            // For several ids, notes already in the trash are skipped. Only live notes have their
            // alarms cancelled and are passed to deleteNotes.
            List<Store.Note> live = new ArrayList<>();
            for (Store.Note x : store.matchIds(s)) if (!x.trashed) { live.add(x); Reminders.cancel(act, x.id); }
            n = store.deleteNotes(live);
        }
        changed(); return count(n, "可删除的便签");
    }

    // ===== 回收站 =====
    @JavascriptInterface public String trash() { return ok(list(store.trashOnly())); }
    @JavascriptInterface public String restore(String ids) {
        Set<String> s = ids(ids);
        // A single id uses restore's boolean result; several ids use the size of the list
        // restoreNotes returns.
        int n = s.size() == 1 ? (store.restore(s.iterator().next()) ? 1 : 0) : store.restoreNotes(s).size();
        // Restored notes may carry reminder times, so alarms are rebuilt for all notes whenever at
        // least one came back.
        if (n > 0) Reminders.scheduleAll(act);
        changed(); return count(n, "可恢复的便签");
    }
    @JavascriptInterface public String purge(String ids) {
        List<Store.Note> dead = new ArrayList<>(); Set<String> s = ids(ids);
        // Only ids found among trashed notes are collected. An id of a live note is ignored here
        // and counts as nothing purged.
        for (Store.Note x : store.trashOnly()) if (s.contains(x.id)) dead.add(x);
        return count(store.deleteNotes(dead), "可彻底删除的便签");
    }
    @JavascriptInterface public String emptyTrash() { return ok(store.emptyTrash()); }
    @JavascriptInterface public String setKeepDays(int days) {
        // Zero passes this check and is stored as is.
        if (days < 0) return no("天数不能为负");
        prefs().edit().putInt(KEY_KEEP_DAYS, days).apply();
        // The new period is applied at once, and the answer carries whatever sweepTrash returns.
        return ok(store.sweepTrash(days));
    }

    // ===== 搜索 =====
    @JavascriptInterface public String search(String q, int page, String group) {
        // allowed stays null when no group is given, which means no filter. Otherwise it holds the
        // ids of every note in that group; no diary check is made here.
        Set<String> allowed = null;
        if (group != null && !group.isEmpty()) {
            allowed = new HashSet<>();
            for (Store.Note n : store.all(false)) if (group.equals(n.group)) allowed.add(n.id);
        }
        return ok(store.search(q, page, allowed));
    }

    // ===== 分组 =====
    @JavascriptInterface public String groups() {
        // Counts are looked up by the Store.safe form of each name, and a group with no entry
        // reports 0.
        Map<String, Integer> c = store.groupCounts();
        JSONArray a = new JSONArray();
        for (String g : store.groups()) {
            JSONObject o = new JSONObject();
            try {
                Integer k = c.get(Store.safe(g));
                o.put("name", g); o.put("count", k == null ? 0 : k);
                o.put("pinned", store.isGroupPinned(g)); o.put("color", store.groupColorIdx(g));
            } catch (Exception ignore) {}
            a.put(o);
        }
        return ok(a);
    }
    @JavascriptInterface public String addGroup(String name) { return store.addGroup(name == null ? null : name.trim()) ? ok(name.trim()) : no("分组名不可用"); }
    @JavascriptInterface public String renameGroup(String from, String to) {
        // The target name must still be non-empty after Store.safe, and the NOGROUP group can
        // never be renamed.
        if (to == null || Store.safe(to).isEmpty() || Store.NOGROUP.equals(from)) return no("分组名不可用");
        boolean r = store.renameGroup(from, to.trim());
        changed(); return r ? ok(to.trim()) : no("重命名失败");
    }
    @JavascriptInterface public String deleteGroup(String name) { boolean r = store.deleteGroup(name); changed(); return r ? ok(name) : no("不能删除这个分组"); }
    @JavascriptInterface public String pinGroup(String name, boolean on) { return store.groupPin(name, on) ? ok(on) : no("置顶失败"); }
    @JavascriptInterface public String setGroupColor(String name, int idx) { return store.setGroupColor(name, idx) ? ok(idx) : no("设置颜色失败"); }

    // ===== 导入 / 导出 =====
    @JavascriptInterface public String importDir(String path, String group) {
        // A negative count means the folder or group was refused. Zero is reported separately, as
        // nothing to import.
        int n = store.importDir(path == null ? "" : path.trim(), group == null ? "" : group.trim());
        if (n < 0) return no("文件夹不存在或分组不可用");
        changed(); return n == 0 ? no("没有可导入的文件") : ok(n);
    }
    /** 外部打开的 .md/.txt 文件（VIEW）或别的应用里选中的文字（PROCESS_TEXT）存成一篇便签。 */
    @JavascriptInterface public String importOpen() {
        // This reads the activity's current intent. PROCESS_TEXT gives the selected text, and VIEW
        // reads the opened document as UTF-8 with CRLF turned into LF.
        Intent i = act.getIntent();
        String a = i == null ? null : i.getAction(), title = "", text = null;
        try {
            if (Intent.ACTION_PROCESS_TEXT.equals(a)) {
                CharSequence cs = i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                text = cs == null ? null : cs.toString();
            } else if (Intent.ACTION_VIEW.equals(a) && i.getData() != null) {
                Uri u = i.getData();
                text = new String(WebDav.readAll(act.getContentResolver().openInputStream(u)), "UTF-8").replace("\r\n", "\n");
                String seg = u.getLastPathSegment();
                // The title is the last path segment after its final slash, with a .md, .markdown,
                // .txt or .text ending removed regardless of case. For example, notes/Plan.MD
                // gives Plan.
                title = seg == null ? "" : seg.substring(seg.lastIndexOf('/') + 1).replaceAll("(?i)\\.(md|markdown|txt|text)$", "");
            }
        } catch (Exception e) { return no("读取失败：" + e.getMessage()); }
        if (text == null || text.trim().isEmpty()) return no("没有可导入的内容");
        // The action is reset to MAIN before saving. Calling importOpen again on the same intent
        // then finds neither action and returns no content instead of importing twice.
        i.setAction(Intent.ACTION_MAIN);
        Store.Note n = store.save(null, title, text, Store.NOGROUP, false);
        if (n == null) return no("导入失败");
        changed(); return ok(json(n, false));
    }
    /**
     * A non-empty exported path answers ok; null or empty means the export failed.
     */
    static String path(String p) { return p == null || p.isEmpty() ? no("导出失败") : ok(p); }
    @JavascriptInterface public String exportNote(String id) { return path(store.exportNote(id)); }
    @JavascriptInterface public String exportGroup(String g) { return path(store.exportGroup(g)); }
    @JavascriptInterface public String exportAll() { return path(store.exportAll()); }

    // ===== 日记 =====
    @JavascriptInterface public String diary(String date) {
        List<Store.Note> r = new ArrayList<>();
        // This keeps only diary notes whose diaryDate equals the given string exactly, orders them
        // by diarySeq and returns each with its full body.
        for (Store.Note n : store.all(false)) if (n.diary && n.diaryDate.equals(date)) r.add(n);
        Collections.sort(r, (a, b) -> a.diarySeq - b.diarySeq);
        JSONArray a = new JSONArray();
        for (Store.Note n : r) a.put(json(n, true));
        return ok(a);
    }
    /** 某月（yyyy-MM）里有日记的日期。 */
    @JavascriptInterface public String diaryDates(String month) {
        Set<String> s = new TreeSet<>();
        // This is a prefix match on diaryDate. The TreeSet removes duplicates and sorts the dates
        // as strings, ascending.
        for (Store.Note n : store.all(false)) if (n.diary && n.diaryDate.startsWith(month)) s.add(n.diaryDate);
        return ok(new JSONArray(s));
    }
    @JavascriptInterface public String saveDiary(String id, String body, String date) {
        Store.Note n = store.saveDiary(id, body, date);
        return n == null ? no("日记保存失败") : ok(json(n, true));
    }

    // ===== 提醒 =====
    @JavascriptInterface public String reminders() {
        List<Store.Note> r = store.reminders();
        // Reminders are sorted by time, earliest first.
        Collections.sort(r, (a, b) -> Long.compare(a.remind, b.remind));
        return ok(list(r));
    }
    /** 先问通知权限；结果经 notifyPermDone 回到页面。 */
    @JavascriptInterface public void askNotify() { act.ensureNotifyPerm(); }
    /**
     * ok is a boolean, so it prints as true or false straight into the script.
     */
    public void notifyPermDone(boolean ok) { act.runJs("if(typeof onNotifyPerm==='function')onNotifyPerm(" + ok + ")"); }
    @JavascriptInterface public String setRemind(String ids, long at, String cycle, boolean home) {
        if (at <= 0) return no("请选择提醒时间");
        // Example: 90,500 ms becomes 60,000 ms, dropping the seconds and milliseconds.
        at = at / 60000 * 60000; // 与文件里的分钟精度一致，闹钟的 at 才对得上
        List<Store.Note> r = store.remindNotesList(ids(ids), at, cycle == null ? "" : cycle);
        // Each returned note gets the home flag as asked and has done cleared. flush writes these
        // flags back before the note's alarm is scheduled.
        for (Store.Note n : r) { n.remindHome = home; n.remindDone = false; store.flush(n); Reminders.schedule(act, n); }
        changed(); return r.isEmpty() ? no("没有可设提醒的便签") : ok(list(r));
    }
    @JavascriptInterface public String clearRemind(String ids) {
        // This is the same Store call as setRemind, with time 0 and no cycle. The alarm of each
        // returned note is then cancelled.
        List<Store.Note> r = store.remindNotesList(ids(ids), 0, "");
        for (Store.Note n : r) Reminders.cancel(act, n.id);
        changed(); return r.isEmpty() ? no("没有可清除的提醒") : ok(r.size());
    }
    @JavascriptInterface public String remindOff(String id, boolean off) {
        Store.Note n = store.byIdLight(id);
        // This refuses unknown notes, trashed notes and notes without a reminder time.
        if (n == null || n.trashed || n.remind <= 0) return no("没有这个提醒");
        // Switching a reminder back on also clears done; switching it off leaves done as it was.
        n.remindOff = off; if (!off) n.remindDone = false;
        // schedule runs in both directions, using the updated flags.
        store.flush(n); Reminders.schedule(act, n);
        return ok(json(n, false));
    }
    @JavascriptInterface public String remindDone(String id) {
        if (!Reminders.done(act, id)) return no("没有这个提醒");
        changed(); return ok(id);
    }

    // ===== 云同步 =====
    WebDav dav() {
        // A new WebDav is built from preferences on every call, so a saved configuration takes
        // effect on the next call.
        SharedPreferences p = prefs();
        return new WebDav(p.getString(KEY_DAV_URL, WebDav.nutstore()), p.getString(KEY_DAV_USER, ""), p.getString(KEY_DAV_PASS, ""));
    }
    @JavascriptInterface public String davConfig() {
        WebDav d = dav();
        JSONObject o = new JSONObject();
        try { o.put("url", d.base); o.put("user", d.user); o.put("pass", d.pass); } catch (Exception ignore) {}
        return ok(o);
    }
    @JavascriptInterface public String setDavConfig(String url, String user, String pass) {
        if (url == null || !url.trim().matches("(?i)https?://\\S+")) return no("服务器地址需以 http:// 或 https:// 开头");
        prefs().edit().putString(KEY_DAV_URL, url.trim()).putString(KEY_DAV_USER, user).putString(KEY_DAV_PASS, pass).apply();
        return ok(true);
    }
    /** 测试连接：列一次服务器根目录，带回诊断。 */
    @JavascriptInterface public String davTest() {
        WebDav d = dav();
        // The listing result itself is not used; the outcome is read from the status fields WebDav
        // keeps after the call.
        d.listItems("");
        JSONObject o = new JSONObject();
        try {
            // 200, or 207 (WebDAV Multi-Status), counts as reachable. The outer answer is always
            // ok, and this inner ok carries the test result.
            o.put("ok", d.lastListCode == 207 || d.lastListCode == 200); o.put("lastListCode", d.lastListCode);
            o.put("diag", d.diag); o.put("diagDetail", d.diagDetail); o.put("lastTarget", d.lastTarget); o.put("lastMs", d.lastMs);
        } catch (Exception ignore) {}
        return ok(o);
    }
    /** 立即同步（后台线程），结果经 onSyncDone 回到页面。 */
    @JavascriptInterface public void syncNow() {
        new Thread(new Runnable() { public void run() {
            // Sync runs off the bridge thread, and its result object is pasted into the script as
            // a JSON literal.
            JSONObject r = new Sync(act, store, dav()).run();
            // Alarms and the widget are refreshed only when notes came down or were deleted.
            if (r.optInt("down") > 0 || r.optInt("deleted") > 0) { Reminders.scheduleAll(act); changed(); }
            act.runJs("if(typeof onSyncDone==='function')onSyncDone(" + r + ")");
        } }).start();
    }

    // ===== 权限 =====
    public void permDenied(String kind) { act.runJs("if(typeof onPermDenied==='function')onPermDenied(" + JSONObject.quote(kind) + ")"); }

    // ===== 图片 =====
    @JavascriptInterface public void pickImage(final long session) {
        ui(new Runnable() { public void run() {
            // The session is stored on the activity, so the later result can be matched to the
            // page request that started it.
            act.pickImageSessionId = session;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
            // If no picker can start, the page hears null at once instead of waiting.
            try { act.startActivityForResult(i, MainActivity.REQ_PICK); } catch (Exception e) { imageDone(session, null); }
        } });
    }
    @JavascriptInterface public void takePhoto(final long session) {
        act.askPerm(Manifest.permission.CAMERA, "camera", new Runnable() { public void run() {
            act.photoSessionId = session;
            try {
                // The MediaStore entry is created before launching, so the camera has a target to
                // write into and onPickResult can read it back through photoUri.
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, "note_" + System.currentTimeMillis() + ".jpg");
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                act.photoUri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, act.photoUri);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                act.startActivityForResult(i, MainActivity.REQ_CAM);
            } catch (Exception e) { imageDone(session, null); }
        } });
    }
    /** 相册 / 拍照结果：复制进 notes/assets，把相对路径交给页面插入正在编辑的便签。 */
    public void onPickResult(int req, int res, Intent data) {
        // Session and source come from the request that finished: a pick carries its Uri in data,
        // while a photo uses the stored photoUri.
        long session = req == MainActivity.REQ_PICK ? act.pickImageSessionId : act.photoSessionId;
        Uri u = req == MainActivity.REQ_PICK ? (data == null ? null : data.getData()) : act.photoUri;
        String name = null;
        if (res == Activity.RESULT_OK && u != null) {
            String type = act.getContentResolver().getType(u);
            // The extension follows the MIME type: image/png gives .png, image/gif gives .gif, and
            // anything else, or an unknown type, gives .jpg.
            String ext = type != null && type.endsWith("png") ? ".png" : type != null && type.endsWith("gif") ? ".gif" : ".jpg";
            File f = new File(store.assetsRoot(), "img_" + System.currentTimeMillis() + ext);
            if (copyUri(u, f)) name = f.getName();
        }
        // The session is reset to -1 before reporting, whether or not the copy worked.
        if (req == MainActivity.REQ_PICK) act.pickImageSessionId = -1; else act.photoSessionId = -1;
        // The page always gets a callback; name stays null on cancel or on a failed copy.
        imageDone(session, name);
    }
    void imageDone(long session, String name) {
        act.runJs("if(typeof onImage==='function')onImage(" + session + "," + (name == null ? "null" : JSONObject.quote("assets/" + name)) + ")");
    }
    boolean copyUri(Uri u, File f) {
        try {
            // The whole stream is read into memory and then written to f.
            Sync.write(f, WebDav.readAll(act.getContentResolver().openInputStream(u)));
            // An empty copy counts as failure, and the file is deleted.
            if (f.length() > 0) return true;
        } catch (Exception e) { Log.w("QB", "copy " + u + " failed " + e); }
        f.delete(); return false;
    }

    // ===== 录音 =====
    @JavascriptInterface public void recordStart(final long session) {
        act.askPerm(Manifest.permission.RECORD_AUDIO, "mic", new Runnable() { public void run() {
            // Any earlier recording is stopped first, so only one MediaRecorder is held at a time.
            releaseRecorder();
            File f = new File(store.assetsRoot(), "rec_" + System.currentTimeMillis() + ".m4a");
            // mkdirs creates the assets folder before the recorder opens the file in it.
            f.getParentFile().mkdirs();
            MediaRecorder r = new MediaRecorder();
            try {
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setOutputFile(f.getAbsolutePath());
                r.prepare(); r.start();
                // The fields are set only after start succeeds, so a failed start leaves no
                // recorder for recordStop to release.
                recorder = r; recFile = f; recSession = session;
                act.runJs("if(typeof onRecord==='function')onRecord(" + session + ",'started')");
            } catch (Exception e) {
                // On failure the recorder is released, the file is removed and the page gets null.
                r.release(); f.delete();
                act.runJs("if(typeof onRecord==='function')onRecord(" + session + ",null)");
            }
        } });
    }
    /** 停止录音，把链接交给页面插入。 */
    @JavascriptInterface public void recordStop() {
        ui(new Runnable() { public void run() {
            // recFile and recSession are read before releaseRecorder runs; it clears only
            // recorder.
            File f = recFile; long s = recSession;
            // Success needs a clean stop and a file still on disk. A failed stop has already
            // deleted the file.
            boolean ok = releaseRecorder() && f != null && f.exists();
            act.runJs("if(typeof onRecord==='function')onRecord(" + s + "," + (ok ? JSONObject.quote("assets/" + f.getName()) : "null") + ")");
        } });
    }
    public boolean releaseRecorder() {
        // recorder is cleared before stopping, so a second call returns false.
        MediaRecorder r = recorder; recorder = null;
        if (r == null) return false;
        boolean ok = true;
        // stop throws when nothing usable was recorded, for instance when it is called right after
        // start; the file is then deleted.
        try { r.stop(); } catch (Exception e) { ok = false; if (recFile != null) recFile.delete(); }
        // release runs whether stop worked or not.
        r.release();
        return ok;
    }

    // ===== 分享长图 =====
    @JavascriptInterface public void shareImage(final int cssH) {
        ui(new Runnable() { public void run() {
            // cssH is passed to shotWebView as the page height to capture. A null bitmap skips
            // saving and reports false.
            Bitmap b = act.shotWebView(cssH);
            String name = "note_" + System.currentTimeMillis() + ".png";
            // The image goes into files/share under a timestamped name, and the content URI below
            // carries the same name.
            File f = new File(new File(act.getFilesDir(), "share"), name);
            boolean ok = false;
            if (b != null) try {
                f.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                // The stream is closed even if compress throws. ok is true only when the PNG
                // encoding succeeded.
                try { ok = b.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
            } catch (Exception e) { Log.w("QB", "share save failed " + e); }
            if (ok) {
                Intent s = new Intent(Intent.ACTION_SEND); s.setType("image/png");
                s.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://cn.draleno.note.share/" + name));
                s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no chooser can start, ok falls back to false.
                try { act.startActivity(Intent.createChooser(s, "分享")); } catch (Exception e) { ok = false; }
            }
            // onShare hears true only when the image was saved and the chooser opened.
            act.runJs("if(typeof onShare==='function')onShare(" + ok + ")");
        } });
    }

    // ===== 字体 =====
    /** 跟随系统字体：系统字体变了（sig 不同）才让页面重新套用。 */
    public void checkSysFont() {
        // This does nothing unless the stored font mode is sys.
        if (!"sys".equals(prefs().getString(KEY_FONT, "default"))) return;
        new Thread(new Runnable() { public void run() {
            String j = SysFont.get(act), sig = "";
            // An empty result gives an empty sig and sends applyFont(null). Otherwise sig is read
            // from the returned JSON.
            try { sig = j.isEmpty() ? "" : new JSONObject(j).optString("sig"); } catch (Exception ignore) {}
            // If sig matches the last one, nothing is sent, so repeated checks do not restyle the
            // page.
            if (sig.equals(sysFontSig)) return;
            sysFontSig = sig;
            act.runJs("if(typeof applyFont==='function')applyFont(" + (j.isEmpty() ? "null" : j) + ")");
        } }).start();
    }
    @JavascriptInterface public String fontMode() { return ok(prefs().getString(KEY_FONT, "default")); }
    @JavascriptInterface public void setFontMode(String mode) {
        prefs().edit().putString(KEY_FONT, mode).apply();
        // Clearing the signature makes the next sys check apply the font even if it has not
        // changed.
        sysFontSig = "";
        // File mode sends the stored user font, or null if there is none. Any other mode resets to
        // the default font with null.
        if ("sys".equals(mode)) checkSysFont();
        else if ("file".equals(mode)) act.runJs("if(typeof applyFont==='function')applyFont(" + userFont() + ")");
        else act.runJs("if(typeof applyFont==='function')applyFont(null)");
    }
    String userFont() {
        // This returns the first file in files/fonts whose name starts with user-, as JSON with
        // its path and with its name as sig. "null" is the JavaScript literal used when no such
        // file exists.
        File[] fs = new File(act.getFilesDir(), "fonts").listFiles();
        if (fs != null) for (File f : fs) if (f.getName().startsWith("user-")) {
            JSONObject o = new JSONObject();
            try { o.put("path", f.getAbsolutePath()); o.put("sig", f.getName()); } catch (Exception ignore) {}
            return o.toString();
        }
        return "null";
    }
    @JavascriptInterface public void pickFont() {
        ui(new Runnable() { public void run() {
            // Any file type is accepted here; the font extension is chosen later from the file
            // name.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            // If the picker cannot start, the page is told at once with false.
            try { act.startActivityForResult(i, MainActivity.REQ_FONT); } catch (Exception e) { act.runJs("if(typeof onFontPicked==='function')onFontPicked(false)"); }
        } });
    }
    /** 选中的字体文件复制进 files/fonts，页面随即套用。 */
    public void onFontResult(int req, int res, Intent data) {
        boolean ok = false;
        if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
            // valueOf turns a missing segment into the text null, which then falls through to
            // .ttf.
            String seg = String.valueOf(data.getData().getLastPathSegment()).toLowerCase(Locale.US);
            // Example: MyFont.OTF gives .otf, x.ttc gives .ttc, and anything else gives .ttf.
            String ext = seg.endsWith(".otf") ? ".otf" : seg.endsWith(".ttc") ? ".ttc" : ".ttf";
            File dir = new File(act.getFilesDir(), "fonts");
            // The old list is taken before the new file exists, so the deletion below cannot
            // remove the file just copied.
            File[] old = dir.listFiles();
            File f = new File(dir, "user-" + System.currentTimeMillis() + ext);
            ok = copyUri(data.getData(), f);
            // Earlier user fonts are removed only after the copy succeeded, so a failed pick keeps
            // the font in use.
            if (ok && old != null) for (File o : old) if (o.getName().startsWith("user-")) o.delete();
            if (ok) prefs().edit().putString(KEY_FONT, "file").apply();
        }
        // applyFont is sent before onFontPicked, so the page already has the new font when it
        // hears the result.
        if (ok) act.runJs("if(typeof applyFont==='function')applyFont(" + userFont() + ")");
        act.runJs("if(typeof onFontPicked==='function')onFontPicked(" + ok + ")");
    }

    // ===== 主题 =====
    @JavascriptInterface public String theme() {
        SharedPreferences p = prefs();
        JSONObject o = new JSONObject();
        try {
            // current also drives isLight and the bar color. If it fails to parse, isLight is left
            // out and the bar is unchanged.
            String cur = MainActivity.readThemeBg(act);
            o.put("bg", p.getString(MainActivity.KEY_THEME_BG, "#ffffff"));
            o.put("follow", p.getBoolean(MainActivity.KEY_THEME_FOLLOW, false));
            o.put("light", p.getString(MainActivity.KEY_THEME_BG_LIGHT, ""));
            o.put("dark", p.getString(MainActivity.KEY_THEME_BG_DARK, ""));
            o.put("current", cur);
            o.put("isLight", MainActivity.isLightColor(android.graphics.Color.parseColor(cur)));
            // Reading the theme also reapplies the bar color as a side effect.
            act.applyThemeBar(cur);
        } catch (Exception ignore) {}
        return ok(o);
    }
    @JavascriptInterface public String setTheme(String bg, boolean follow, String light, String dark) {
        // Every non-empty color is parsed first, so a bad one is refused before anything is
        // stored.
        try { for (String c : new String[]{bg, light, dark}) if (c != null && !c.isEmpty()) android.graphics.Color.parseColor(c); }
        catch (Exception e) { return no("颜色无效"); }
        // commit writes synchronously, and theme() then answers with the stored values and the
        // current color.
        prefs().edit().putString(MainActivity.KEY_THEME_BG, bg).putBoolean(MainActivity.KEY_THEME_FOLLOW, follow)
            .putString(MainActivity.KEY_THEME_BG_LIGHT, light == null ? "" : light)
            .putString(MainActivity.KEY_THEME_BG_DARK, dark == null ? "" : dark).commit();
        return theme();
    }

    // ===== 应用锁 =====
    static String hash(String pin) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 64 characters in all.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    boolean pinSet() { return !prefs().getString(KEY_PIN, "").isEmpty(); }
    /** 设了 PIN 且本次还没解锁。 */
    @JavascriptInterface public boolean locked() { return pinSet() && !unlocked; }
    @JavascriptInterface public boolean hasPin() { return pinSet(); }
    @JavascriptInterface public String setPin(String pin) {
        // Only 4 to 8 ASCII digits pass: 1234 and 12345678 do, while 123 and 12a4 do not.
        if (pin == null || !pin.matches("\\d{4,8}")) return no("PIN 需 4 到 8 位数字");
        // Changing an existing PIN requires this session to be unlocked first. Setting a new PIN
        // also unlocks the session.
        if (locked()) return no("请先解锁");
        prefs().edit().putString(KEY_PIN, hash(pin)).apply(); unlocked = true;
        return ok(true);
    }
    @JavascriptInterface public String clearPin(String pin) {
        // With no PIN set, clearing succeeds without any check.
        if (!pinSet()) return ok(true);
        // A null or wrong PIN is refused by comparing its hash with the stored one.
        if (pin == null || !hash(pin).equals(prefs().getString(KEY_PIN, ""))) return no("PIN 不对");
        prefs().edit().remove(KEY_PIN).apply();
        return ok(true);
    }
    /** 解锁；锁定期间到来的卡片动作此时执行。 */
    @JavascriptInterface public String unlock(String pin) {
        // With no PIN set, there is nothing to unlock.
        if (!pinSet()) return ok(true);
        if (pin == null || !hash(pin).equals(prefs().getString(KEY_PIN, ""))) return no("PIN 不对");
        unlocked = true;
        // This is the same intent replay as in ready(), run only after the flag is set.
        ui(new Runnable() { public void run() { act.onNewIntent(act.getIntent()); } });
        return ok(true);
    }
}
