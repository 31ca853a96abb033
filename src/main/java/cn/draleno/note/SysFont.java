/*
 * Finds the font file the device currently uses for body text outside the stock system font
 * folders, and returns a private copy of it as a small JSON string. get is the only entry point.
 * It serialises callers on one lock and asks fromMaps, then fromSettings, for a source path. It
 * copies through copyToPrivate only when the source's path, size or modification time differ from
 * the last call. lastSig and lastJson hold that result between calls, and every failure resets
 * both to empty.
 */
package cn.draleno.note;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 探测并缓存系统当前正文字体文件（.ttf/.otf/.ttc）的可用路径。
 *
 * 探测源（按优先级）：
 *   1. /proc/self/maps 扫描当前进程 mmap 的字体文件（排除 /system/fonts、
 *      /product/fonts、/system_ext/fonts 以及本应用自己的文件）
 *   2. Settings System/Secure/Global 里名字含 font、值为 /xxx/*.ttf|.otf|.ttc 的项
 *
 * 找到后 **复制** 到 app files/fonts/sysfont-<ts>.<ext> —— 之后用复制件。
 * 旧副本在复制前全部删除，只保留一份。
 */
public final class SysFont {
    private SysFont() {}

    /**
     * Guards lastSig and lastJson; get holds it for the whole probe and copy, so two callers never
     * copy at once or see a half-updated cache.
     */
    private static final Object LOCK = new Object();
    /**
     * Cache key of the last source, shaped path:size:lastModified, e.g. "/data/x/a.ttf:20480:123";
     * empty means nothing is cached.
     */
    private static String lastSig = "";
    /**
     * JSON last handed out; while it is empty, the next call copies again even if the signature
     * matches.
     */
    private static String lastJson = "";

    /** 返回 JSON：{"path":"/data/...ttf","sig":"文件名:size"}；找不到返回 ""。
     *  sig 是源文件的签名，不是我们的副本路径。*/
    public static String get(Context ctx) {
        synchronized (LOCK) {
            try {
                // 1) 先找系统当前正文字体的源路径（maps / settings 里的）
                String srcPath = findFontPath(ctx);
                // When no source is found the cache is cleared, so a later call probes from
                // scratch.
                if (srcPath == null || srcPath.length() == 0) return remember("", "");
                File src = new File(srcPath);
                if (!src.isFile() || !src.canRead() || src.length() <= 0) return remember("", "");
                String sig = srcPath + ":" + src.length() + ":" + src.lastModified();
                // 2) 源文件没变、且之前缓存过 → 直接返回，避免重复 copy I/O
                if (sig.equals(lastSig) && lastJson.length() > 0) return lastJson;
                // 3) 源变了（或没缓存）→ 复制到 app 私有 → 返回副本信息
                String json = copyToPrivate(ctx, src, extOf(srcPath));
                // A failed copy yields empty JSON, and because the cache check also needs a
                // non-empty lastJson, the next call retries the copy.
                return remember(sig, json);
            } catch (Throwable t) {
                // Any unexpected error is logged and handled like no font found.
                Log.i("QBSysFont", "probe failed", t);
                return remember("", "");
            }
        }
    }

    /**
     * Stores both cache fields together and passes json through, so every exit of get leaves them
     * consistent.
     */
    private static String remember(String sig, String json) {
        lastSig = sig; lastJson = json;
        return json;
    }

    /**
     * The maps result wins; settings are read only when no mapped font file qualifies.
     */
    private static String findFontPath(Context ctx) {
        String p = fromMaps();
        if (p != null) return p;
        return fromSettings(ctx);
    }

    private static String fromMaps() {
        try {
            // Each maps line ends with the mapped file's path, e.g. "... fd:05 123
            // /data/fonts/a.ttf"; the first readable font outside the stock folders, in mapping
            // order, is returned.
            BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"), 16 * 1024);
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.length() < 8) continue;
                    // The path is taken from the last " /", so the space-separated columns before
                    // it are skipped.
                    int si = line.lastIndexOf(" /");
                    if (si < 0) continue;
                    String p = line.substring(si + 1).trim();
                    // Drops the 10-character " (deleted)" marker the kernel appends for unlinked
                    // files, so the extension check sees the real name.
                    if (p.endsWith(" (deleted)")) p = p.substring(0, p.length() - 10);
                    String lower = p.toLowerCase(Locale.US);
                    if (!(lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))) continue;
                    if (p.startsWith("/system/fonts") || p.startsWith("/product/fonts")
                            || p.startsWith("/system_ext/fonts")) continue;
                    if (p.contains("draleno")) continue;
                    File f = new File(p);
                    if (!f.isFile() || !f.canRead() || f.length() <= 0) continue;
                    Log.i("QBSysFont", "maps hit " + p);
                    return p;
                }
            } finally { br.close(); }
        } catch (Throwable t) {}
        // An unreadable maps file or any read error counts as no hit.
        return null;
    }

    private static String fromSettings(Context ctx) {
        Uri[] uris = {
            Uri.parse("content://settings/system"),
            Uri.parse("content://settings/secure"),
            Uri.parse("content://settings/global"),
        };
        for (Uri u : uris) {
            try {
                // A table that returns no cursor or throws is only skipped; the order system,
                // secure, global decides which hit wins.
                Cursor c = ctx.getContentResolver().query(u, null, null, null, null);
                if (c == null) continue;
                try {
                    int ni = c.getColumnIndex("name");
                    int vi = c.getColumnIndex("value");
                    while (c.moveToNext()) {
                        String n = ni >= 0 ? c.getString(ni) : null;
                        String v = vi >= 0 ? c.getString(vi) : null;
                        // Values shorter than 6 characters can't hold even a path like "/a.ttf",
                        // so they are skipped early.
                        if (n == null || v == null || v.length() < 6) continue;
                        String nl = n.toLowerCase(Locale.US);
                        if (!nl.contains("font")) continue;
                        // value 可能带首尾引号；去掉后必须是指向字体文件的绝对路径
                        String path = v.trim();
                        if (path.length() > 0 && path.charAt(0) == '"') {
                            // Strips at most one quote at each end, so a quoted "/data/f.ttf"
                            // loses both quotes.
                            path = path.replaceAll("^\"|\"$", "");
                        }
                        // Relative values, and values not naming an existing, readable, non-empty
                        // font file, are passed over.
                        if (!path.startsWith("/")) continue;
                        String lower = path.toLowerCase(Locale.US);
                        if (!(lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))) continue;
                        File f = new File(path);
                        if (!f.isFile() || !f.canRead() || f.length() <= 0) continue;
                        Log.i("QBSysFont", "settings hit " + n + " -> " + path);
                        return path;
                    }
                } finally { c.close(); }
            } catch (Throwable t) {}
        }
        return null;
    }

    private static String copyToPrivate(Context ctx, File src, String ext) {
        try {
            // Copies land in files/fonts, and the caller gets the copy's absolute path, never the
            // source's.
            File dir = new File(ctx.getFilesDir(), "fonts");
            if (!dir.exists()) dir.mkdirs();
            // 清理旧副本（只保留最新一份，避免占用空间堆积）
            File[] old = dir.listFiles();
            // Every older sysfont- file is deleted first, so at most one copy is kept; other files
            // in the folder stay.
            if (old != null) for (File o : old) {
                String n = o.getName();
                if (n.startsWith("sysfont-")) o.delete();
            }
            // The millisecond timestamp gives each copy a new name, so a changed font always gets
            // a path that differs from the previous one.
            File dst = new File(dir, "sysfont-" + System.currentTimeMillis() + ext);
            try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            Log.i("QBSysFont", "copied " + src.getName() + " -> " + dst.getName() + " (" + dst.length() + "B)");
            JSONObject j = new JSONObject();
            j.put("path", dst.getAbsolutePath());
            // This sig is name:size of the source, shorter than the cache key in get, which also
            // carries the full path and modification time.
            j.put("sig", src.getName() + ":" + src.length());
            return j.toString();
        } catch (Throwable t) {
            Log.i("QBSysFont", "copy failed", t);
            // Any failure yields empty, which get caches together with the new signature.
            return "";
        }
    }

    /**
     * Both finders return only .ttf, .otf or .ttc paths, so get never reaches the .bin fallback.
     */
    private static String extOf(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".ttf")) return ".ttf";
        if (lower.endsWith(".otf")) return ".otf";
        if (lower.endsWith(".ttc")) return ".ttc";
        return ".bin";
    }
}
