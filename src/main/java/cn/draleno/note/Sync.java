/*
 * Two-way sync of the notes folder (group folders, diary tree, assets) with the folder REMOTE on a
 * WebDAV server. A state file beside notes/ keeps, for every file of the last sync, the local
 * content hash and the server's etag, so each side's changes and deletions can be told apart: a
 * file changed on one side goes to the other, a file gone from one side that the other did not
 * change is deleted there (a note into the local trash), and when both changed, the note with the
 * later `updated` wins; two different notes at one path both stay. Incoming diary files land
 * through Store.incomingDiaryFile. Nothing is changed unless both listings succeeded.
 */
package cn.draleno.note;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * One Sync serves one run: madeDirs and the up/down/deleted counters fill up as run() goes, and
 * run() never resets them.
 */
public class Sync {
    static final String REMOTE = "notes";

    final Context ctx;
    final Store store;
    final WebDav dav;
    final File stateFile;
    /**
     * Remote collections known to exist. listRemote adds every folder it listed and mkcol adds
     * each folder it created, so upload sends MKCOL only for folders not yet seen.
     */
    final Set<String> madeDirs = new HashSet<>();
    int up, down, deleted;

    Sync(Context ctx, Store store, WebDav dav) {
        this.ctx = ctx; this.store = store; this.dav = dav;
        // The leading dot keeps listLocal from listing this file even if it lies under store.root.
        stateFile = new File(store.baseDir, ".sync_state.json");
    }

    /** Runs one sync; returns {ok, up, down, deleted} or {ok:false, msg, diag, …}. */
    JSONObject run() {
        JSONObject r = new JSONObject();
        SyncService.begin(ctx, "正在同步…");
        try {
            // The remote side is listed before anything else, so a failed listing throws before
            // any file on either side is touched.
            Map<String, WebDav.Item> remote = listRemote();
            Map<String, File> local = new HashMap<>();
            listLocal(store.root, "", local);
            JSONObject state = readState();
            // The sorted union of local, remote and state paths. A path gone from both sides still
            // reaches one(), which does nothing for it, and it then drops out of the new state.
            Set<String> all = new TreeSet<>(local.keySet());
            all.addAll(remote.keySet());
            Iterator<String> it = state.keys();
            while (it.hasNext()) all.add(it.next());
            int i = 0;
            for (String rel : all) {
                SyncService.update(ctx, "同步中 " + (++i) + "/" + all.size() + "：" + rel);
                one(rel, local.get(rel), remote.get(rel), state.optJSONObject(rel));
            }
            // 最后再列一次远端，记下两边此刻一致的状态
            Map<String, WebDav.Item> now = listRemote();
            Map<String, File> after = new HashMap<>();
            listLocal(store.root, "", after);
            // The new state keeps only paths present on both sides after the pass. Hashes are read
            // again from disk and tags come from the fresh listing, because uploads give files new
            // etags. A path found on one side only gets no entry, so the next run treats it as new
            // (st null) and copies it instead of deleting it.
            JSONObject ns = new JSONObject();
            for (Map.Entry<String, File> e : after.entrySet()) {
                WebDav.Item ri = now.get(e.getKey());
                if (ri != null) ns.put(e.getKey(), new JSONObject().put("h", hash(e.getValue())).put("e", tag(ri)));
            }
            Store.write(stateFile, ns.toString());
            r.put("ok", true).put("up", up).put("down", down).put("deleted", deleted);
            SyncService.finish(ctx, "同步完成：上传 " + up + "，下载 " + down + "，删除 " + deleted);
        } catch (Exception e) {
            // On failure the state file is not rewritten, so the next run compares against the
            // previous state. The counts report what was done before the error.
            try {
                r.put("ok", false).put("msg", String.valueOf(e.getMessage())).put("diag", dav.diag)
                    .put("diagDetail", dav.diagDetail).put("lastListCode", dav.lastListCode)
                    .put("up", up).put("down", down).put("deleted", deleted);
            } catch (Exception ignore) {}
            SyncService.finish(ctx, "同步失败：" + e.getMessage());
        } finally {
            SyncService.end(ctx);
        }
        return r;
    }

    /**
     * With no state entry, any side that has the file counts as changed. Example: the local hash
     * equals st.h, st.e is "y:10" and the remote tag is "x:10": only rChanged is true, so the file
     * downloads.
     */
    void one(String rel, File lf, WebDav.Item ri, JSONObject st) throws Exception {
        boolean lChanged = lf != null && (st == null || !hash(lf).equals(st.optString("h")));
        boolean rChanged = ri != null && (st == null || !tag(ri).equals(st.optString("e")));
        if (lf != null && ri != null) {
            if (lChanged && rChanged) clash(rel, lf);
            else if (lChanged) upload(rel, lf);
            else if (rChanged) download(rel, lf);
        } else if (lf != null) {
            // The file is local only and unchanged since the last sync, so it was deleted on the
            // server and is deleted here too. A new or edited local file is uploaded instead.
            if (st != null && !lChanged) deleteLocal(lf); else upload(rel, lf);
        } else if (ri != null) {
            // This is the mirror case: a remote-only file that is unchanged since the last sync
            // was deleted locally, so it is deleted on the server.
            if (st != null && !rChanged) { if (!dav.del(REMOTE + "/" + rel)) throw new Exception("删除失败：" + rel); deleted++; }
            else download(rel, new File(store.root, rel));
        }
    }

    /** Both sides changed: one note keeps the later `updated`; two different notes both stay. */
    void clash(String rel, File lf) throws Exception {
        byte[] b = get(rel);
        // For files other than notes, the local copy wins.
        if (!rel.endsWith(".md")) { upload(rel, lf); return; }
        // The incoming bytes go through a cache file because Store.parse reads a File.
        File tmp = new File(ctx.getCacheDir(), "sync_incoming.md");
        write(tmp, b);
        Store.Note in = Store.parse(tmp), mine = Store.parse(lf);
        tmp.delete();
        // If both are the same note, or either cannot be parsed, the remote copy is written
        // locally only when its updated is strictly greater. Example: 1700 against 1600 downloads
        // it; a tie uploads the local copy.
        if (in == null || mine == null || in.id.equals(mine.id)) {
            if (in != null && mine != null && in.updated > mine.updated) { write(lf, b); down++; }
            else upload(rel, lf);
            return;
        }
        // When the notes differ, the incoming one gets its own local file: a diary note through
        // incomingDiaryFile beside lf, any other note through targetFile from its group and title.
        // Then the local note is uploaded at rel and the incoming one at its new path.
        File other = mine.diary ? store.incomingDiaryFile(lf, in.id) : store.targetFile(in.group, in.title, null);
        if (other == null) throw new Exception("日记位置已满：" + rel);
        write(other, b); down++;
        upload(rel, lf);
        upload(rel(other), other);
    }

    void download(String rel, File lf) throws Exception {
        byte[] b = get(rel);
        if (rel.endsWith(".md")) {
            File tmp = new File(ctx.getCacheDir(), "sync_incoming.md");
            write(tmp, b);
            Store.Note in = Store.parse(tmp);
            tmp.delete();
            if (in != null) lf = store.incomingDiaryFile(lf, in.id);
            if (lf == null) throw new Exception("日记位置已满：" + rel);
        }
        write(lf, b); down++;
        if (!rel(lf).equals(rel)) upload(rel(lf), lf);
    }

    void upload(String rel, File lf) throws Exception {
        String dir = REMOTE;
        mkcol(dir);
        String[] parts = rel.split("/");
        // Each parent collection is created from REMOTE downward. Example: "diary/x/a.md" gives
        // mkcol of notes, notes/diary and notes/diary/x.
        for (int i = 0; i < parts.length - 1; i++) mkcol(dir += "/" + parts[i]);
        byte[] b = read(lf);
        boolean ok = rel.endsWith(".md") ? dav.put(REMOTE + "/" + rel, b) : dav.put(REMOTE + "/" + rel, b, type(rel));
        if (!ok) throw new Exception("上传失败：" + rel + " (" + dav.lastCode + ")");
        up++;
    }

    void deleteLocal(File lf) {
        // A note goes through store.deleteNotes after its reminders are cancelled, and it is
        // counted only when exactly one note was removed. Any other file is deleted directly.
        Store.Note n = lf.getName().endsWith(".md") ? Store.parse(lf) : null;
        if (n != null) {
            List<Store.Note> one = new ArrayList<>(); one.add(n);
            Reminders.cancel(ctx, n.id);
            if (store.deleteNotes(one) == 1) deleted++;
        } else if (lf.delete()) deleted++;
    }

    void mkcol(String dir) throws Exception {
        if (madeDirs.contains(dir)) return;
        if (!dav.mkcol(dir)) throw new Exception("建目录失败：" + dir + " (" + dav.lastCode + ")");
        madeDirs.add(dir);
    }
    byte[] get(String rel) throws Exception {
        byte[] b = dav.get(REMOTE + "/" + rel);
        if (b == null) throw new Exception("下载失败：" + rel + " (" + dav.lastCode + ")");
        return b;
    }

    /** Every file under REMOTE, by path below it; throws unless every listing answered. */
    Map<String, WebDav.Item> listRemote() throws Exception {
        Map<String, WebDav.Item> out = new HashMap<>();
        List<String> dirs = new ArrayList<>();
        dirs.add(REMOTE);
        // This walks the tree depth-first, with a list used as a stack.
        while (!dirs.isEmpty()) {
            String d = dirs.remove(dirs.size() - 1);
            List<WebDav.Item> items = dav.listItems(d);
            // A 404 on REMOTE itself means nothing was synced yet, so an empty map is returned and
            // every local file uploads. A 404 on a subfolder throws.
            if (dav.lastListCode == 404 && d.equals(REMOTE)) return out;
            if (dav.lastListCode != 207 && dav.lastListCode != 200) throw new Exception("列目录失败：" + d + " (" + dav.lastListCode + ")");
            madeDirs.add(d);
            for (WebDav.Item it : items) {
                if (!it.path.startsWith(REMOTE + "/")) continue;
                String rel = it.path.substring(REMOTE.length() + 1);
                // Dot names are skipped at any depth, as listLocal does, so both sides list the
                // same kind of paths.
                if (rel.startsWith(".") || rel.contains("/.")) continue;
                if (it.dir) dirs.add(it.path); else out.put(rel, it);
            }
        }
        return out;
    }
    static void listLocal(File dir, String prefix, Map<String, File> out) {
        File[] fs = dir.listFiles(); if (fs == null) return;
        for (File f : fs) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) listLocal(f, prefix + f.getName() + "/", out);
            else out.put(prefix + f.getName(), f);
        }
    }
    /**
     * This assumes f lies under store.root. It cuts the root and one separator and turns
     * backslashes into slashes, so local keys match remote paths.
     */
    String rel(File f) { return f.getAbsolutePath().substring(store.root.getAbsolutePath().length() + 1).replace('\\', '/'); }

    JSONObject readState() {
        String s = Store.read(stateFile);
        // A missing or unreadable state gives an empty object, so every file present counts as
        // changed.
        try { return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }
    /**
     * The size is joined to the etag, so a change in size alone also counts as a remote change.
     */
    static String tag(WebDav.Item it) { return it.etag + ":" + it.size; }
    static String type(String rel) {
        String n = rel.toLowerCase(Locale.US);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }
    static byte[] read(File f) throws Exception { return WebDav.readAll(new FileInputStream(f)); }
    static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(b); } finally { o.close(); }
    }
    static String hash(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Gives the MD5 of the whole file as 32 lowercase hex digits, used only to notice local
        // changes.
        for (byte x : MessageDigest.getInstance("MD5").digest(read(f))) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
