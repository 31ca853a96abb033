/*
 * Keeps notes as Markdown files under a notes folder, with a sibling trash folder and small JSON
 * files for trash times and group settings. Every operation works on the files themselves: the
 * Store methods list and parse files into Note objects, change fields in memory and write them
 * back through flush, so disk is the only shared state. Ordinary notes live in one folder per
 * group. Diary entries live in a date tree and are recognized by their path alone. Listing also
 * repairs duplicate ids. Moves fall back to copy-then-delete, and a source left behind gets a new
 * id.
 */
package cn.draleno.note;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    /**
     * Default group name: save, moveNotes and parse use it when no group is given, and groups()
     * always sorts it last.
     */
    static final String NOGROUP = "未分组";
    /**
     * Group name and top-level folder for diary entries; ordinary saves, moves, renames and
     * imports refuse it as a target group.
     */
    public static final String DIARY = "日记";
    /**
     * Name of the trash metadata file; sweepTrash skips it because its relative name starts with a
     * dot.
     */
    static final String TRASH_META = ".trashmeta.json";


    /**
     * Import accepts these four extensions; listing, counting and export only handle ".md" files.
     */
    public static boolean isText(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        return name.endsWith(".md") || name.endsWith(".markdown")
                || name.endsWith(".txt") || name.endsWith(".text");
    }

    /**
     * baseDir holds groups_meta.json and the export fallback; root holds the group folders, the
     * diary tree and assets; trash mirrors root's layout for deleted notes.
     */
    public final File baseDir, root, trash;
    /**
     * Uses the app's external files directory when the platform returns one, otherwise internal
     * storage.
     */
    public Store(Context ctx) { this(ctx.getExternalFilesDir(null) != null
        ? ctx.getExternalFilesDir(null) : ctx.getFilesDir()); }
    Store(File dir) {
        baseDir = dir;
        root = new File(dir, "notes");
        trash = new File(dir, ".trash");
        // Both folders are created up front, so later listFiles calls on them normally return
        // arrays rather than null.
        root.mkdirs(); trash.mkdirs();
    }

    /**
     * Turns a group or title into a single path segment: characters reserved in file names, plus
     * CR, LF and tab, become underscores, and the result is trimmed. Null gives "".
     */
    static String safe(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }
    /**
     * Eight random bytes printed as two lowercase hex digits each, so an id is always 16
     * characters.
     */
    static String newId() {
        byte[] b = new byte[8]; new Random().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
    /**
     * FMT, with seconds, is the format for created and updated times. RFMT, minute precision, is
     * the format flush uses for reminder times.
     */
    static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    static final SimpleDateFormat RFMT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * A time of zero or less is formatted as the current moment rather than the epoch.
     */
    public static String ts(long t) { return t > 0 ? FMT.format(new Date(t)) : FMT.format(new Date()); }
    /**
     * An unparseable or empty value gives 0, which parse then replaces with the file's
     * modification time.
     */
    static long parseTs(String s) {
        try { return FMT.parse(s).getTime(); } catch (Exception e) { return 0; }
    }


    /**
     * Group 1 is the date. Group 2 is an optional sequence of 1 to 4 digits in ASCII or full-width
     * parentheses. Only a ".md" file name matches.
     */
    private static final Pattern DIARY_FILE =
            Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})(?:[（(](\\d{1,4})[）)])?\\.md$");

    // Reads either a "---" front-matter note or the older "# title" + "- key：value" list format.
    public static Note parse(File f) {
        Note n = new Note();
        n.path = f.getAbsolutePath();
        // read has already stripped a BOM and turned CRLF and CR into LF, so the "\n---" searches
        // below also work for Windows-style files.
        String text = read(f);
        if (text == null) return null;
        Map<String, String> meta = new HashMap<>();
        String body = text;
        boolean gotMeta = false;
        // Front matter is everything between the opening "---" and the first later line that
        // starts with "---". Lines without a colon, or with one at position 0, are ignored, and a
        // key that appears again replaces the earlier value.
        if (text.startsWith("---")) {
            int end = text.indexOf("\n---", 3);
            if (end > 0) {
                String fm = text.substring(3, end);
                // The 4 skips "\n---". Any rest of that closing line stays at the front of the
                // body, and leading blank lines are then removed.
                body = text.substring(end + 4);
                while (body.startsWith("\n")) body = body.substring(1);
                for (String line : fm.split("\n")) {
                    int c = line.indexOf(':');
                    if (c > 0) meta.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
                }
                gotMeta = true;
            }
        }
        // Locals hold defaults until the format is known. titleFromMeta records whether the title
        // came from metadata rather than from the body or the file name.
        String title = "", grp = "", id = "", cycle = "";
        boolean star = false, pin = false, titleFromMeta = false; long created = 0, updated = 0;
        boolean rOff = false, rHome = false, rDone = false;
        long remind = 0;
        if (gotMeta) {
            id = meta.getOrDefault("id", "");
            title = meta.getOrDefault("title", "");
            titleFromMeta = meta.containsKey("title");
            grp = meta.getOrDefault("group", "");
            star = meta.getOrDefault("star", "").equals("true");
            pin = meta.getOrDefault("pin", "").equals("true");
            // An unparseable remind value gives 0, and every remind_* flag then ends up false on
            // the Note below.
            remind = parseRemind(meta.getOrDefault("remind", ""));
            cycle = meta.containsKey("remind_cycle") ? Cycles.norm(meta.get("remind_cycle")) : "";
            // Each flag accepts "1" or a case-insensitive "true". flush writes "1".
            rOff  = meta.getOrDefault("remind_off",  "").equals("1") || meta.getOrDefault("remind_off",  "").equalsIgnoreCase("true");
            rHome = meta.getOrDefault("remind_home", "").equals("1") || meta.getOrDefault("remind_home", "").equalsIgnoreCase("true");
            rDone = meta.getOrDefault("remind_done", "").equals("1") || meta.getOrDefault("remind_done", "").equalsIgnoreCase("true");
            created = parseTs(meta.getOrDefault("created", ""));
            updated = parseTs(meta.getOrDefault("updated", ""));
        } else if (text.startsWith("# ")) {
            // In the older layout the first line is "# title". The substring offsets below equal
            // the byte-free character lengths of each label prefix, including its full-width
            // colon: 5 for the group label and 7 for the others.
            int nl = text.indexOf('\n');
            String h1 = nl > 0 ? text.substring(2, nl) : text.substring(2);
            title = h1.trim();
            // Everything before the first "---" line is the key list. Without such a line, the
            // body is the text after the heading line.
            int mEnd = text.indexOf("\n---");
            if (mEnd > 0) {
                String mblock = text.substring(0, mEnd);
                body = text.substring(mEnd + 4);
                while (body.startsWith("\n")) body = body.substring(1);
                grp = "";
                for (String line : mblock.split("\n")) {
                    if (line.startsWith("- 分组：")) grp = line.substring(5).trim();
                    else if (line.startsWith("- 修改时间：")) updated = parseTs(line.substring(7).trim());
                    else if (line.startsWith("- 星标：")) star = line.contains("是");
                    else if (line.startsWith("- 便签ID：")) id = line.substring(7).trim();
                }
            } else {
                // When the file has no newline, nl is -1, so the body becomes the whole text,
                // heading included.
                body = text.substring(nl + 1);
            }
        }
        // A diary path overrides whatever the file declares: the title becomes the file name
        // without ".md", the group is DIARY, and all reminder data is dropped.
        int[] diaryParts = diaryPath(f);
        if (diaryParts != null) {
            title = f.getName().replaceAll("(?i)\\.md$", "");
            grp = DIARY;
            cycle = "";
            titleFromMeta = true;
            remind = 0; rOff = false; rHome = false; rDone = false;
        }
        // The fallback title is the first line that is still non-empty after stripping leading
        // "#", ">", "*", "-" and spaces, trailing ones, and span tags, cut to 40 characters. For
        // example "## Plan -" gives "Plan".
        if (diaryParts == null && title.isEmpty()) {
            String r = "";
            for (String ln : body.split("\n", -1)) {
                String s = ln.trim();
                s = s.replaceAll("^[#>*\\-\\s]+", "");
                s = s.replaceAll("[\\s#*\\-]+$", "");
                s = s.replaceAll("</?span[^>]*>", "");
                if (!s.isEmpty()) {
                    r = s.length() > 40 ? s.substring(0, 40) : s;
                    break;
                }
            }
            title = r;
        }
        // A file with no id gets a fresh one here; scan writes it into the file, so a listed note
        // keeps it from then on.
        if (id.isEmpty()) { id = newId(); n.idAdded = true; }
        if (title.isEmpty()) title = f.getName().replaceAll("(?i)\\.(md|markdown|txt|text)$", "");
        if (grp.isEmpty()) grp = NOGROUP;
        // Missing or unparseable times fall back to the file's modification time.
        if (created == 0) created = f.lastModified();
        if (updated == 0) updated = f.lastModified();
        n.id = id; n.title = title; n.group = grp; n.star = star; n.pin = pin;
        // Cycle and flags only survive when a reminder time exists. remindDone also needs
        // remindOff, so a file with remind_done but not remind_off loads with remindDone false.
        n.remind = remind; n.cycle = remind > 0 ? cycle : "";
        n.remindOff  = remind > 0 && rOff;
        n.remindHome = remind > 0 && rHome;
        n.remindDone = remind > 0 && rOff && rDone;
        n.created = created; n.updated = updated; n.body = body;
        n.titleFromMeta = titleFromMeta;
        // The date is rebuilt from the path numbers with zero padding, so month 3 gives "03".
        if (diaryParts != null) {
            n.diary = true;
            n.diaryDate = String.format(Locale.US, "%04d-%02d-%02d",
                    diaryParts[0], diaryParts[1], diaryParts[2]);
            n.diarySeq = diaryParts[3];
        }
        return n;
    }

    // Diary files live at 日记/yyyy/MM/dd/yyyy-MM-dd[（seq）].md; returns {year, month, day, seq} or null.
    static int[] diaryPath(File f) {
        // Walks up four levels: day, month, year, and the folder that must be named DIARY. A file
        // fewer than four levels deep gets a null and is not a diary entry.
        File day = f.getParentFile(), m = day == null ? null : day.getParentFile();
        File y = m == null ? null : m.getParentFile(), dr = y == null ? null : y.getParentFile();
        if (dr == null || !dr.getName().equals(DIARY)) return null;
        Matcher mm = DIARY_FILE.matcher(f.getName());
        if (!mm.matches()) return null;
        String date = mm.group(1);
        String[] ps = date.split("-");
        // The year, month and day folder names must equal the date in the file name, so a file
        // copied into another day's folder is not treated as diary.
        if (!y.getName().equals(ps[0]) || !m.getName().equals(ps[1])
                || !day.getName().equals(ps[2])) return null;
        // A strict parse followed by re-formatting rejects impossible days. A month-day of 02-30
        // either throws or formats to a different string, and either way gives null.
        try {
            SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd", Locale.US);
            d.setLenient(false);
            if (!d.format(d.parse(date.replace("-", ""))).equals(date.replace("-", ""))) return null;
        } catch (Exception e) { return null; }
        // No parentheses means sequence 1. An explicit "(0)" is rejected by the range check.
        int seq = mm.group(2) == null ? 1 : Integer.parseInt(mm.group(2));
        if (seq < 1 || seq > 9999) return null;
        return new int[]{Integer.parseInt(ps[0]), Integer.parseInt(ps[1]),
                Integer.parseInt(ps[2]), seq};
    }
    /**
     * Tries the minute format first. SimpleDateFormat.parse ignores trailing text, so a value with
     * seconds also parses here and its seconds are dropped.
     */
    static long parseRemind(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        try { return RFMT.parse(s.trim()).getTime(); }
        catch (Exception ignored) {}
        try { return FMT.parse(s.trim()).getTime(); }
        catch (Exception ignored) {}
        return 0;
    }

    /**
     * Loads the whole file as UTF-8. It removes a leading BOM and normalizes line endings to LF,
     * and returns null if the file cannot be opened or read.
     */
    public static String read(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()]; int off = 0, len;
            while (off < b.length && (len = in.read(b, off, b.length - off)) > 0) off += len;
            in.close();
            String s = new String(b, 0, off, "UTF-8");
            // 0xFEFF is the byte-order mark, which would otherwise stop text.startsWith("---")
            // from matching in parse.
            if (s.length() > 0 && s.charAt(0) == 0xFEFF) s = s.substring(1);
            if (s.indexOf('\r') >= 0) s = s.replace("\r\n", "\n").replace('\r', '\n');
            return s;
        } catch (IOException e) { return null; }
    }
    /**
     * Creates missing parent folders and overwrites the file with UTF-8 content. It returns false
     * on any IOException.
     */
    public static boolean write(File f, String content) {
        try {
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            FileOutputStream os = new FileOutputStream(f);
            try { os.write(content.getBytes("UTF-8")); } finally { os.close(); }
            return true;
        } catch (IOException e) { return false; }
    }

    /**
     * Any Throwable from Log.w is swallowed, so logging never breaks the caller.
     */
    static void logW(String msg) {
        try { Log.w("QB", msg); } catch (Throwable ignored) {}
    }
    /**
     * Unlike read, keeps any BOM and the original CR characters, so rewriteIdLine can reproduce
     * the file exactly apart from the id.
     */
    static String rawRead(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()]; int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            in.close();
            return new String(b, 0, off, "UTF-8");
        } catch (IOException e) { return null; }
    }
    // Replaces (or inserts) the front-matter id line, keeping the rest of the file byte for byte.
    static boolean rewriteIdLine(File f, String newId) {
        // Reads the raw text so that CRLF files keep their line endings.
        String raw = rawRead(f);
        if (raw == null) return false;
        String repl = "id: " + newId;
        String out;
        if (raw.startsWith("---")) {
            int end = raw.indexOf("\n---", 3);
            if (end > 0) {
                String fm = raw.substring(3, end);
                // Multiline mode anchors the match to the start of any front-matter line. The id
                // value runs to the end of the line, and any CR stays in place after the
                // replacement.
                Matcher m = Pattern.compile("(?m)^id:[^\\r\\n]*").matcher(fm);
                if (m.find()) {
                    StringBuilder sb = new StringBuilder(raw.length() + 32);
                    sb.append(raw, 0, 3).append(fm, 0, m.start()).append(repl)
                      .append(fm, m.end(), fm.length()).append(raw, end, raw.length());
                    out = sb.toString();
                } else {
                    // With no id line, the new line goes right after the opening "---" line and
                    // uses that line's ending, LF or CRLF.
                    int nl = raw.indexOf('\n', 3);
                    if (nl < 0) return false;
                    String eol = (nl > 0 && raw.charAt(nl - 1) == '\r') ? "\r\n" : "\n";
                    out = raw.substring(0, nl + 1) + repl + eol + raw.substring(nl + 1);
                }
                return write(f, out);
            }
        }
        // A file without a complete front-matter block gets a new block holding only the id,
        // placed in front of the untouched original text.
        return write(f, "---\n" + repl + "\n---\n\n" + raw);
    }
    // Gives a fresh id to the older of two non-trashed notes that share one.
    public static int healDuplicateIds(List<Note> all) {
        // seen maps each id to the first note that claimed it. Trashed notes are skipped, so only
        // live notes are checked against each other.
        Map<String, Note> seen = new HashMap<String, Note>();
        int n = 0;
        for (Note cur : all) {
            if (cur.trashed) continue;
            Note prev = seen.get(cur.id);
            if (prev == null) { seen.put(cur.id, cur); continue; }
            // The note with the newer updated time keeps the id. On a tie the earlier note in the
            // list is rewritten, for example prev.updated 100 and cur.updated 100 gives victim
            // prev.
            Note victim = prev.updated > cur.updated ? cur : prev;
            String nid = newId();
            boolean rewritten = rewriteIdLine(new File(victim.path), nid);
            if (rewritten) {
                logW("dup id self-heal: " + cur.id + " -> " + nid
                        + "（改写 " + victim.path + "，保留 " + (victim == prev ? cur.path : prev.path) + "）");
            } else {
                logW("dup id self-heal: 改写失败，仅内存拆开 " + victim.path);
            }
            // The in-memory id changes even if the file rewrite failed, so callers of this list
            // see distinct ids either way.
            victim.id = nid;
            // Registering the new id lets a later note with that id be caught as a duplicate too;
            // the old id now belongs to the note that kept it.
            seen.put(nid, victim);
            if (victim == prev) seen.put(cur.id, cur);
            n++;
        }
        return n;
    }


    /**
     * Live notes come before trashed ones, and each folder is listed in sorted order, so duplicate
     * detection and byId ties see a stable order.
     */
    public List<Note> all(boolean useTrash) {
        ArrayList<Note> out = new ArrayList<>();
        scan(root, out, false);
        if (useTrash) scan(trash, out, true);
        // This runs on every listing, so reading the list can also rewrite files on disk.
        healDuplicateIds(out);
        return out;
    }

    /**
     * Returns trashed notes without the duplicate-id pass.
     */
    public List<Note> trashOnly() {
        ArrayList<Note> out = new ArrayList<>();
        scan(trash, out, true);
        return out;
    }

    /**
     * Counts only the ".md" files directly inside each top-level group folder; subfolders and
     * files placed directly in root are not counted.
     */
    public Map<String, Integer> groupCounts() {
        Map<String, Integer> m = new HashMap<>();
        File[] tops = root.listFiles();
        if (tops == null) return m;
        for (File d : tops) {
            if (!d.isDirectory()) continue;
            String nm = d.getName();
            if (nm.startsWith(".") || nm.equals("assets") || nm.equals(DIARY)) continue;
            int c = 0;
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) if (f.getName().endsWith(".md")) c++;
            m.put(nm, c);
        }
        return m;
    }

    /**
     * Sorted by path within each folder, for passes that parse every live note.
     */
    public List<File> mdFiles() {
        ArrayList<File> out = new ArrayList<>();
        collectMd(root, out, 0);
        return out;
    }
    void collectMd(File dir, List<File> out, int depth) {
        // The depth limit still reaches the diary files: root is depth 0 and the day folders under
        // DIARY/yyyy/MM are depth 4.
        if (depth > 4) return;
        File[] fs = dir.listFiles(); if (fs == null) return;
        Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) { String nm = f.getName(); if (!nm.startsWith(".") && !nm.equals("assets")) collectMd(f, out, depth + 1); }
            else if (f.getName().endsWith(".md")) out.add(f);
        }
    }

    /**
     * Recursive and without a depth limit. It skips only dot folders, so an assets folder is
     * walked too, and only ".md" files are parsed.
     */
    void scan(File dir, List<Note> out, boolean inTrash) {
        File[] fs = dir.listFiles(); if (fs == null) return;
        Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) { if (!f.getName().startsWith(".")) scan(f, out, inTrash); }
            else if (f.getName().endsWith(".md")) {
                Note n = parse(f);
                // The file's time is kept, so created and updated still come from it.
                if (n != null && n.idAdded) { long t = f.lastModified(); if (rewriteIdLine(f, n.id)) { f.setLastModified(t); n = parse(f); } }
                if (n != null) {
                    n.trashed = inTrash; out.add(n);
                }
            }
        }
    }

    // Prefers a note outside the trash, then the most recently updated one.
    public Note byId(String id) {
        // n counts every note that shares the id. The winner is a live note over a trashed one,
        // and then the one with the larger updated time.
        Note hit = null; int n = 0;
        for (Note cur : all(true)) {
            if (!cur.id.equals(id)) continue;
            n++;
            if (hit == null || (!cur.trashed && hit.trashed)
                    || (cur.trashed == hit.trashed && cur.updated > hit.updated)) hit = cur;
        }
        if (n > 1) {
            logW("byId: " + n + " 篇共享 id " + id + "，已取 updated 最新（自愈应已拆开，出现此日志说明有写路径漏守门）");
        }
        return hit;
    }

    /**
     * Reads at most limit bytes. Any failure, including a missing file, gives null rather than an
     * exception.
     */
    static String readHead(File f, int limit) {
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[limit]; int off = 0, len;
                while (off < limit && (len = in.read(b, off, limit - off)) > 0) off += len;
                return new String(b, 0, off, "UTF-8");
            } finally { in.close(); }
        } catch (Throwable t) { return null; }
    }

    /**
     * Searches live notes first, then the trash, and returns the first file whose head carries the
     * id. Unlike byId, it skips the full listing and the duplicate repair.
     */
    public Note byIdLight(String id) {
        if (id == null || id.isEmpty()) return null;
        Note hit = findHead(root, id, false);
        if (hit != null) return hit;
        return findHead(trash, id, true);
    }

    // Only reads the first KB of each file to compare the id line before doing a full parse.
    Note findHead(File dir, String id, boolean trashFlag) {
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) {
                String nm = f.getName();
                if (nm.startsWith(".") || nm.equals("assets")) continue;
                Note hit = findHead(f, id, trashFlag);
                if (hit != null) return hit;
                continue;
            }
            if (!f.getName().endsWith(".md")) continue;
            String head = readHead(f, 1024);
            if (head == null) continue;
            // Uses the first "id:" in the first 1024 bytes. flush writes the id as the first key,
            // so in files it wrote this is the id line.
            int at = head.indexOf("id:");
            if (at < 0) continue;
            int nl = head.indexOf('\n', at);
            String ln = (nl < 0 ? head.substring(at) : head.substring(at, nl)).trim();
            // After trimming, the line still starts with "id:", so substring(3) is the value.
            if (!ln.substring(3).trim().equals(id)) continue;
            Note pn = Store.parse(f);
            if (pn != null) {
                pn.trashed = trashFlag;
                return pn;
            }
        }
        return null;
    }

    /**
     * Only live notes under root, walked to the same depth as collectMd. The "remind:" check on
     * the head skips most files without a full parse.
     */
    public List<Note> reminders() {
        List<Note> rs = new ArrayList<Note>();
        List<File> fs = new ArrayList<File>();
        collectMd(root, fs, 0);
        final long t0 = System.currentTimeMillis();
        for (File f : fs) {
            try {
                String h = Store.readHead(f, 1024);
                // Files whose head lacks "remind:" are skipped. Those that pass are fully parsed
                // and kept only if a reminder time actually parsed.
                if (h == null || h.indexOf("remind:") < 0) continue;
                Note n = Store.parse(f);
                if (n != null && n.remind > 0) rs.add(n);
            } catch (Throwable ignore) {}
        }
        Log.i("QB", "reminders: files=" + fs.size() + " hit=" + rs.size() + " in "
                + (System.currentTimeMillis() - t0) + "ms");
        return rs;
    }

    // An empty body deletes an existing diary entry; for a new one it returns an unsaved placeholder.
    public synchronized Note saveDiary(String id, String body, String date) {
        // Only a plain yyyy-MM-dd string passes. Calendar validity is not checked here.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        // Returns null when the id belongs to a non-diary note or to a trashed entry, so this path
        // never edits those.
        Note exist = (id == null || id.isEmpty()) ? null : byId(id);
        if (exist != null && !exist.diary) return null;
        if (exist != null && exist.trashed) return null;
        long now = System.currentTimeMillis();
        if (exist != null) {
            // Deleting an existing entry removes the file outright; it does not go to the trash.
            // The returned note has an empty path and body.
            if (body == null || body.trim().isEmpty()) {
                if (!new File(exist.path).delete()) return null;
                exist.path = ""; exist.body = "";
                return exist;
            }
            exist.body = body; exist.updated = now;
            flush(exist); return exist;
        }
        // A new date with no text is not written to disk; the placeholder gets a fresh id and the
        // date as its title.
        if (body == null || body.trim().isEmpty()) {
            Note ph = new Note(); ph.id = newId(); ph.title = date;
            ph.group = Store.DIARY; ph.body = ""; ph.diary = true; ph.diaryDate = date;
            return ph;
        }
        Note n = new Note(); n.id = newId(); n.group = DIARY; n.body = body;
        // The sequence accounts for entries in both the live and trash day folders. For example,
        // live (1) and (2) with trash (4) gives 5.
        n.updated = now; n.created = now; n.diaryDate = date; n.diarySeq = nextDiarySeq(date);
        // Refuses to create an entry past the range that diaryPath accepts.
        if (n.diarySeq > 9999) return null;
        n.diary = true; setDiaryName(n); flush(n); return n;
    }

    /**
     * Sequence 1 has no suffix. Sequence n has the full-width parenthesized n, which diaryPath
     * reads back. The title is the file name without ".md".
     */
    private void setDiaryName(Note n) {
        String base = n.diarySeq == 1 ? n.diaryDate : n.diaryDate + "（" + n.diarySeq + "）";
        String[] ps = n.diaryDate.split("-");
        File day = new File(new File(new File(new File(root, Store.DIARY), ps[0]), ps[1]), ps[2]);
        n.path = new File(day, base + ".md").getAbsolutePath();
        n.title = base;
    }

    /**
     * Builds the same date path as setDiaryName without touching a Note. date must already be
     * yyyy-MM-dd, or the split indexes fail.
     */
    File diaryFile(String date, int seq) {
        String[] ps = date.split("-");
        File month = new File(new File(new File(root, Store.DIARY), ps[0]), ps[1]);
        File day = new File(month, ps[2]);
        String base = date + (seq == 1 ? "" : "（" + seq + "）");
        return new File(day, base + ".md");
    }

    // Next free sequence number for a date, also counting entries that sit in the trash.
    int nextDiarySeq(String date) {
        // The live day folder is the parent of the sequence-1 file.
        File day = diaryFile(date, 1).getParentFile();
        int[] max = {0};
        addDiarySeq(day, max);
        // The date string offsets pick yyyy, MM and dd out of yyyy-MM-dd to find the same day
        // under the trash.
        File trashDay = new File(new File(new File(trash, Store.DIARY),
                date.substring(0,4)), date.substring(5,7));
        addDiarySeq(new File(trashDay, date.substring(8,10)), max);
        // After the highest sequence found, any existing live file is also skipped. The loop stops
        // at 9999, so the result can be at most 9999 unless the highest found was already 9999.
        int n = max[0] + 1;
        while (n < 9999 && diaryFile(date, n).exists()) n++;
        return n;
    }
    /**
     * max is a one-element array so both calls can raise the same maximum; files that are not
     * valid diary names are ignored.
     */
    private int[] addDiarySeq(File dir, int[] max) {
        File[] fs = dir.listFiles(); if (fs == null) return max;
        for (File f : fs) { int[] dp = diaryPath(f); if (dp != null) max[0] = Math.max(max[0], dp[3]); }
        return max;
    }
    /**
     * Picks where an incoming diary file with the given id should land. It keeps the original path
     * when that path is not a diary path, is free, or already holds the same id.
     */
    File incomingDiaryFile(File orig, String incomingId) {
        int[] dp = diaryPath(orig); if (dp == null) return orig;
        String base = dp[0] + "-" + String.format(Locale.US, "%02d", dp[1])
                + "-" + String.format(Locale.US, "%02d", dp[2]);
        if (!orig.exists()) return orig;
        Note cur = parse(orig);
        if (cur != null && cur.id.equals(incomingId)) return orig;
        // Otherwise it probes later sequence numbers and stops at the first free one or the first
        // one holding the same id. null means nothing below 9999 fit.
        for (int seq = dp[3] + 1; seq < 9999; seq++) {
            File f = diaryFile(base, seq);
            if (!f.exists()) return f;
            Note on = parse(f);
            if (on != null && on.id.equals(incomingId)) return f;
        }
        return null;
    }

    /**
     * The shorter save overloads fill in no reminder, no cycle and no explicit off flag.
     */
    public synchronized Note save(String id, String title, String body, String group, boolean pin) {
        return save(id, title, body, group, pin, 0);
    }

    public synchronized Note save(String id, String title, String body,
                                  String group, boolean pin, long remind) {
        return save(id, title, body, group, pin, remind, null);
    }

    public synchronized Note save(String id, String title, String body,
                                  String group, boolean pin, long remind, String cycle) {
        return save(id, title, body, group, pin, remind, cycle, null);
    }

    public synchronized Note save(String id, String title, String body,
                                  String group, boolean pin, long remind, String cycle, Boolean remindOff) {
        // A blank group becomes NOGROUP. A non-blank group is kept untrimmed.
        final String g = (group == null || group.trim().isEmpty()) ? NOGROUP : group;
        Note ex = (id != null && !id.isEmpty()) ? byId(id) : null;
        // Diary notes are never created or edited through save, whether the target group or the
        // existing note is a diary.
        if (DIARY.equals(g) || (ex != null && ex.diary)) return null;
        // A null cycle keeps the existing note's cycle. Either way the cycle is cleared when
        // remind is 0.
        final String useCycle = cycle == null ? (ex == null ? "" : ex.cycle) : cycle;
        final String normCycle = remind > 0 ? Cycles.norm(useCycle) : "";
        final long now = System.currentTimeMillis();
        if (ex != null) {
            // Passing the note's own path lets it keep its file name when the title and group are
            // unchanged.
            File newFile = targetFile(g, title, ex.path);
            if (ex.path != null && !ex.path.equals(newFile.getAbsolutePath())) {
                File old = new File(ex.path);
                // When rename fails, the note is copied and the original deleted only if the copy
                // exists. A source that survives gets a new id, so the next listing does not pair
                // it with the moved note.
                if (!old.renameTo(newFile)) {
                    try { copy(old, newFile); } catch (IOException e) { }
                    if (newFile.exists()) old.delete();
                    // a leftover source must not keep the same id as the moved copy
                    if (old.exists()) {
                        String nid = newId(); rewriteIdLine(old, nid);
                        logW("save ghost guard: src.delete() 失败，源文件已换 id "
                                + nid + "：" + old.getAbsolutePath());
                    }
                }
            }
            // An empty title is stored as the fixed placeholder title, which also names the file
            // through targetFile.
            ex.title = title.isEmpty() ? "无标题" : title;
            ex.group = g;
            ex.body = body;
            ex.pin = pin; ex.remind = remind; ex.cycle = normCycle;
            // An explicit remindOff counts only while a reminder is set. With null, the stored
            // flag is kept only while a reminder is set.
            ex.remindOff = remindOff != null ? (remindOff && remind > 0) : (remind > 0 && ex.remindOff);
            // Keeps created no later than the previous updated time before updated moves to now.
            if (ex.created > ex.updated) ex.created = ex.updated;
            ex.updated = now;
            ex.path = newFile.getAbsolutePath();
            flush(ex); return ex;
        }
        // New notes always get a fresh id; an id passed in that matched nothing is ignored.
        Note n = new Note();
        n.id = newId(); n.title = title.isEmpty() ? "无标题" : title;
        n.group = g;
        n.body = body;
        n.pin = pin; n.remind = remind; n.cycle = normCycle;
        n.remindOff = remindOff != null && remindOff && remind > 0;
        n.created = now; n.updated = now;
        n.path = targetFile(g, n.title, null).getAbsolutePath();
        flush(n); return n;
    }

    /**
     * Rewrites the whole file from the Note's fields, so anything else that was in the front
     * matter is lost. Diary status is not stored; parse derives it from the path.
     */
    void flush(Note n) {
        File f = new File(n.path);
        // A path that is empty or not ".md", such as an imported ".txt" file or a deleted diary
        // entry, is replaced by a new file in the note's group folder.
        if (!f.getName().endsWith(".md")) f = targetFile(n.group, n.title, null);
        StringBuilder sb = new StringBuilder();
        sb.append("---\n");
        sb.append("id: ").append(n.id).append('\n');
        // Newlines in the title and group become spaces so that each key stays on one front-matter
        // line.
        sb.append("title: ").append(n.title.replace('\n', ' ')).append('\n');
        sb.append("group: ").append(n.group.replace('\n', ' ')).append('\n');
        if (n.pin) sb.append("pin: true\n");
        // Reminder lines are only written when a reminder is set, so setting remind to 0 drops the
        // cycle and every flag from the file as well.
        if (n.remind > 0) sb.append("remind: ").append(RFMT.format(new Date(n.remind))).append('\n');
        if (n.remind > 0 && n.cycle != null && !n.cycle.isEmpty())
            sb.append("remind_cycle: ").append(n.cycle).append('\n');
        if (n.remind > 0 && n.remindOff)  sb.append("remind_off: 1\n");
        if (n.remind > 0 && n.remindHome) sb.append("remind_home: 1\n");
        if (n.remind > 0 && n.remindDone) sb.append("remind_done: 1\n");
        if (n.star) sb.append("star: true\n");
        sb.append("created: ").append(ts(n.created)).append('\n');
        sb.append("updated: ").append(ts(n.updated)).append('\n');
        // A blank line separates the front matter from the body. parse removes it again by
        // stripping leading newlines.
        sb.append("---\n\n");
        sb.append(n.body == null ? "" : n.body);
        write(f, sb.toString());
        n.path = f.getAbsolutePath();
    }

    // Picks a free file name in the group folder; exceptPath counts as free (the note's own file).
    File targetFile(String group, String title, String exceptPath) {
        // The group folder name is the safe form of the group, so two groups that differ only in
        // reserved characters share a folder.
        File dir = new File(root, safe(group));
        dir.mkdirs(); // renames and copies into a group need its folder
        String b = safe(title); if (b.isEmpty()) b = "无标题";
        // The base name is capped at 60 characters before the suffix is added.
        if (b.length() > 60) b = b.substring(0, 60);
        File f = new File(dir, b + ".md"); int i = 1;
        // A taken name moves on to b_2, b_3 and so on. i starts at 1 and is pre-incremented, so
        // the last candidate is b_999.md; if that is taken too it is returned anyway.
        while (f.exists() && !f.getAbsolutePath().equals(exceptPath) && i < 999) {
            f = new File(dir, b + "_" + (++i) + ".md");
        }
        return f;
    }


    /**
     * The trash metadata is a JSON object mapping each trash-relative path, with forward slashes,
     * to the time in milliseconds the file entered the trash.
     */
    private File trashMetaFile() { return new File(trash, TRASH_META); }
    /**
     * A missing, empty or malformed file reads as an empty object.
     */
    synchronized JSONObject readTrashMeta() {
        try { String s = read(trashMetaFile());
            return (s == null || s.trim().isEmpty()) ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) { return new JSONObject(); }
    }
    private synchronized void writeTrashMeta(JSONObject m) {
        try { trash.mkdirs(); FileOutputStream os = new FileOutputStream(trashMetaFile());
            try { os.write(m.toString().getBytes("UTF-8")); } finally { os.close(); }
        } catch (Exception ignore) {}
    }
    /**
     * The key is the file's path below the trash folder, or only its name when the file is outside
     * the trash.
     */
    synchronized void markTrashed(File f) {
        JSONObject m = readTrashMeta();
        try { String t = trash.getAbsolutePath(), p = f.getAbsolutePath();
              // The + 1 skips the separator after the trash path, for example ".trash/G/a.md"
              // gives "G/a.md".
              m.put(p.startsWith(t) ? p.substring(t.length() + 1).replace('\\', '/') : f.getName(), System.currentTimeMillis());
        } catch (Exception ignore) {}
        writeTrashMeta(m);
    }
    synchronized void unmarkTrashed(String rel) { JSONObject m = readTrashMeta(); if (m.remove(rel) != null) writeTrashMeta(m); }
    /**
     * Gives the same key as markTrashed, so removal and sweeping find the entry.
     */
    private String trashRel(File f) {
        String t = trash.getAbsolutePath(), p = f.getAbsolutePath();
        return p.startsWith(t) ? p.substring(t.length() + 1).replace('\\', '/') : f.getName();
    }

    /**
     * Mirrors a note's path below root inside the trash, for example notes/G/a.md becomes
     * .trash/G/a.md, so restore and sweep work by relative path.
     */
    private File trashDest(File f) {
        String root = this.root.getAbsolutePath(), p = f.getAbsolutePath();
        String rel = p.startsWith(root) ? p.substring(root.length() + 1).replace('\\', '/') : f.getName();
        return new File(trash, rel);
    }

    // Deletes trashed notes older than keepDays; files without a recorded time get stamped now.
    public synchronized int sweepTrash(int keepDays) {
        // A keepDays of zero or less turns sweeping off.
        if (keepDays <= 0) return 0;
        long now = System.currentTimeMillis();
        // For example keepDays 30 gives a cutoff 30 × 86,400,000 = 2,592,000,000 ms before now;
        // the long literals keep the product from overflowing int.
        long cutoff = now - keepDays * 24L * 3600L * 1000L;
        int n = 0; JSONObject meta = readTrashMeta(); boolean changed = false;
        List<File> all = new ArrayList<>(); collect(trash, all);
        for (File f : all) {
            String rel = trashRel(f);
            // The metadata file and other dot entries are skipped; only ".md" files are swept.
            if (rel.startsWith(".") || !f.getName().endsWith(".md")) continue;
            long t = meta.optLong(rel, 0);
            // A file with no recorded time is stamped now, so it starts its keepDays period from
            // this sweep.
            if (t <= 0) { try { meta.put(rel, now); } catch (Exception ignore) {} changed = true; continue; }
            if (t < cutoff && f.delete()) { meta.remove(rel);
                n++; changed = true; }
        }
        // A second pass drops entries whose files no longer exist, such as ones deleted or
        // restored by other means.
        List<String> gone = new ArrayList<>();
        Iterator<String> it = meta.keys();
        while (it.hasNext()) { String k = it.next(); if (!new File(trash, k).exists()) gone.add(k); }
        for (String k : gone) { meta.remove(k); changed = true; }
        if (changed) writeTrashMeta(meta);
        return n;
    }

    /**
     * A live note moves into the trash. A note already in the trash is deleted permanently and its
     * time entry removed.
     */
    public synchronized boolean delete(String id) {
        Note n = byId(id);
        if (n == null) return false;
        File f = new File(n.path);
        // byId prefers live notes, so this branch is reached only when every note with the id is
        // in the trash.
        if (n.trashed) {
            if (!f.delete()) return false;
            unmarkTrashed(trashRel(f));
            return true;
        }
        File dest = trashDest(f);
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        // On a name clash inside the trash, numbered names are tried from _2 upward.
        int i = 1; while (dest.exists()) { dest = new File(dest.getParentFile(), f.getName().replace(".md", "_" + (++i) + ".md")); }
        if (!f.renameTo(dest)) return false;
        markTrashed(dest);
        return true;
    }

    /**
     * Returns false when the id is unknown or the best match is still live.
     */
    public synchronized boolean restore(String id) {
        Note n = byId(id);
        return (n == null || !n.trashed) ? false : moveBack(n);
    }

    /**
     * Returns the notes that were actually moved back; live matches are skipped.
     */
    public synchronized List<Note> restoreNotes(Set<String> ids) {
        List<Note> r = new ArrayList<Note>();
        for (Note n : matchIds(ids)) if (n.trashed && moveBack(n)) r.add(n);
        return r;
    }

    /**
     * Moves one trashed note back, copying when rename fails. A trash copy that cannot be deleted
     * gets a new id so it does not duplicate the restored note.
     */
    private boolean moveBack(Note n) {
        File f = new File(n.path);
        // Ordinary notes go to a free name in their group folder. Diary notes return to their
        // date, at the next free sequence if theirs is taken.
        File dest = n.diary ? diaryRestoreFile(n) : targetFile(n.group, n.title, null);
        if (dest == null) return false;
        if (!f.renameTo(dest)) {
            try { copy(f, dest); } catch (IOException e) { return false; }
            if (!f.delete()) { String nid = newId(); rewriteIdLine(f, nid);
                logW("restore ghost guard: 回收站残留已换 id "
                    + nid + "：" + f.getAbsolutePath()); }
        }
        // The trash entry is removed using the old trash path, before the note's path is updated.
        if (!dest.exists()) return false;
        unmarkTrashed(trashRel(f));
        n.path = dest.getAbsolutePath(); n.trashed = false;
        // A restored diary entry is rewritten because its sequence, name and title may have
        // changed.
        if (n.diary) { setDiaryName(n); flush(n); }
        return true;
    }
    /**
     * Keeps the original sequence when that file is free, otherwise takes the next free one up to
     * 9999. null when all are taken.
     */
    File diaryRestoreFile(Note n) {
        int seq = n.diarySeq;
        File dest = diaryFile(n.diaryDate, seq);
        while (dest.exists() && seq < 9999) dest = diaryFile(n.diaryDate, ++seq);
        if (dest.exists()) return null;
        n.diarySeq = seq; setDiaryName(n); return dest;
    }
    /**
     * Does a full listing, which also runs the duplicate-id repair, and returns every match, live
     * or trashed.
     */
    List<Note> matchIds(Set<String> ids) {
        List<Note> r = new ArrayList<Note>();
        for (Note n : all(true)) if (ids.contains(n.id)) r.add(n);
        return r;
    }

    /**
     * The group is trimmed, and moving into DIARY is refused. Returns how many notes were actually
     * moved.
     */
    public synchronized int moveNotes(Set<String> ids, String group) {
        if (group == null || group.trim().isEmpty()) group = NOGROUP;
        group = group.trim();
        if (DIARY.equals(group)) return 0;
        int n = 0;
        for (Note note : matchIds(ids)) {
            // Trashed notes, diary notes and notes already in the target group are skipped.
            if (note.trashed || note.diary || note.group.equals(group)) continue;
            File f = new File(note.path);
            File nf = targetFile(group, note.title, note.path);
            boolean ok = f.renameTo(nf);
            if (!ok) {
                try { copy(f, nf); f.delete(); ok = nf.exists(); }
                catch (IOException e) { continue; }
                if (ok && f.exists()) { String nid = newId(); rewriteIdLine(f, nid);
                    logW("moveNotes ghost guard: 源文件已换 id "
                        + nid + "：" + f.getAbsolutePath()); }
            }
            if (!ok) continue;
            note.group = group;
            note.path = nf.getAbsolutePath();
            // Flushing writes the new group into the front matter, matching the new folder.
            flush(note); n++;
        }
        return n;
    }

    /**
     * Counts every live match, including ones already in the requested state, and only rewrites
     * files that change.
     */
    public synchronized int pinNotes(Set<String> ids, boolean pin) {
        int n = 0;
        for (Note note : matchIds(ids)) {
            if (note.trashed) continue;
            if (note.pin != pin) { note.pin = pin; flush(note); }
            n++;
        }
        return n;
    }

    /**
     * Same counting and rewrite rule as pinNotes, applied to the star flag.
     */
    public synchronized int starNotes(Set<String> ids, boolean star) {
        int n = 0;
        for (Note note : matchIds(ids)) {
            if (note.trashed) continue;
            if (note.star != star) { note.star = star; flush(note); }
            n++;
        }
        return n;
    }

    // Clears the star on notes that are both pinned and starred.
    public synchronized int migrateLegacyStars() {
        // Parses every live ".md" file directly, so duplicate ids are not repaired by this pass.
        int n = 0;
        for (File f : mdFiles()) {
            try {
                Note note = parse(f);
                if (note == null || note.trashed) continue;
                if (note.pin && note.star) {
                    note.star = false;
                    flush(note);
                    n++;
                }
            } catch (Exception e) {
                logW("legacy star migrate failed: " + f.getName() + " " + e);
            }
        }
        if (n > 0) logW("legacy star migration: cleared " + n + " mirror stars");
        return n;
    }

    /**
     * Passing a null cycle keeps each note's current cycle.
     */
    public synchronized List<Note> remindNotesList(Set<String> ids, long remind) {
        return remindNotesList(ids, remind, null);
    }

    /**
     * Looks each id up with byIdLight and skips unknown or trashed ids. Setting a reminder clears
     * remindOff. A remind of 0 clears the cycle, and flush then drops every reminder line.
     */
    public synchronized List<Note> remindNotesList(Set<String> ids, long remind, String cycle) {
        List<Note> r = new ArrayList<Note>();
        for (String id : ids) {
            Note note = byIdLight(id);
            if (note == null || note.trashed) continue;
            String useCycle = cycle == null ? note.cycle : cycle;
            note.remind = remind; note.cycle = remind > 0 ? Cycles.norm(useCycle) : "";
            if (remind > 0) note.remindOff = false;
            flush(note); r.add(note);
        }
        return r;
    }

    /**
     * Works from the given Note objects without looking them up again. Live notes go to the trash
     * and trashed ones are deleted, with the same numbering on clashes as delete.
     */
    public synchronized int deleteNotes(List<Note> notes) {
        int n = 0;
        for (Note note : notes) {
            File f = new File(note.path);
            boolean ok;
            if (note.trashed) {
                ok = f.delete();
                if (ok) unmarkTrashed(trashRel(f));
            } else {
                File dest = trashDest(f);
                if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
                int i = 1; while (dest.exists()) { dest = new File(dest.getParentFile(), f.getName().replace(".md", "_" + (++i) + ".md")); }
                ok = f.renameTo(dest);
                if (ok) markTrashed(dest);
            }
            if (ok) n++;
        }
        return n;
    }

    // Folders, recorded empty groups and groups used by notes; pinned first, 未分组 last.
    public List<String> groups() {
        // Top-level folders except dot folders, assets and DIARY.
        List<String> r = new ArrayList<String>();
        File[] fs = root.listFiles();
        if (fs != null) for (File f : fs)
            if (f.isDirectory() && !f.getName().startsWith(".") && !f.getName().equals("assets")
                    && !f.getName().equals(Store.DIARY)) r.add(f.getName());
        // Groups created with addGroup but holding no notes yet are kept in the "empty" array of
        // groups_meta.json.
        JSONArray empty = groupsMeta().optJSONArray("empty");
        if (empty != null) for (int i = 0; i < empty.length(); i++) {
            String g = empty.optString(i);
            if (!g.isEmpty() && !r.contains(g)) r.add(g);
        }
        // Also adds groups named only in note front matter, which can differ from their folder
        // names because folder names pass through safe().
        for (Note note : all(false))
            if (!note.diary && !r.contains(note.group)) r.add(note.group);
        if (!r.contains(NOGROUP)) r.add(NOGROUP);
        // Sort order: NOGROUP last, then pinned groups before unpinned ones, then names in Chinese
        // collation order.
        Collections.sort(r, new Comparator<String>() {
            private final Collator col = Collator.getInstance(Locale.CHINA);
            public int compare(String a, String b) {
                if (a.equals(NOGROUP)) return 1;
                if (b.equals(NOGROUP)) return -1;
                boolean pa = isGroupPinned(a), pb = isGroupPinned(b);
                if (pa != pb) return pa ? -1 : 1;
                return col.compare(a, b);
            }
        });
        return r;
    }

    /**
     * Renames the folder when there is one, then rewrites the group key of every note that named
     * the old group. Returns false only for DIARY or a failed folder rename.
     */
    public synchronized boolean renameGroup(String oldName, String newName) {
        if (oldName.equals(newName)) return true;
        if (DIARY.equals(oldName) || DIARY.equals(newName)) return false;
        File src = new File(root, safe(oldName));
        File dst = new File(root, safe(newName));
        if (src.isDirectory() && !src.renameTo(dst)) return false;
        // The listing runs after the folder rename, so each note's path already points into the
        // new folder.
        for (Note n : all(false)) if (n.group.equals(oldName)) { n.group = newName; flush(n); }
        JSONObject m = groupsMeta(); JSONObject pin = m.optJSONObject("pin"), color = m.optJSONObject("color"); JSONArray empty = m.optJSONArray("empty");
        // The pin flag, the color and the empty-group entry move to the new name.
        try { if (pin != null && pin.has(oldName)) pin.put(newName, pin.remove(oldName));
            if (color != null && color.has(oldName)) color.put(newName, color.remove(oldName));
            if (empty != null) for (int i = 0; i < empty.length(); i++) if (oldName.equals(empty.optString(i))) empty.put(i, newName);
            write(new File(baseDir, "groups_meta.json"), m.toString()); } catch (Exception ignore) {}
        return true;
    }

    /**
     * groups_meta.json holds "pin" (name to boolean), "color" (name to index) and "empty" (array
     * of names). A missing or malformed file reads as an empty object.
     */
    public JSONObject groupsMeta() {
        String s = read(new File(baseDir, "groups_meta.json"));
        try { return s == null ? new JSONObject() : new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }
    /**
     * Unpinning removes the key instead of storing false. Returns write's result.
     */
    public boolean groupPin(String name, boolean on) {
        JSONObject m = groupsMeta();
        try {
            JSONObject pin = m.optJSONObject("pin"); if (pin == null) { pin = new JSONObject(); m.put("pin", pin); }
            if (on) pin.put(name, true); else pin.remove(name);
        } catch (Exception e) { return false; }
        return write(new File(baseDir, "groups_meta.json"), m.toString());
    }
    public boolean isGroupPinned(String name) {
        JSONObject pin = groupsMeta().optJSONObject("pin");
        return pin != null && pin.optBoolean(name, false);
    }

    /**
     * -1 means no color is set. A negative idx passed to setGroupColor removes the entry.
     */
    public int groupColorIdx(String name) {
        JSONObject c = groupsMeta().optJSONObject("color");
        return c == null ? -1 : c.optInt(name, -1);
    }
    public boolean setGroupColor(String name, int idx) {
        JSONObject m = groupsMeta();
        try {
            JSONObject c = m.optJSONObject("color"); if (c == null) { c = new JSONObject(); m.put("color", c); }
            if (idx < 0) c.remove(name); else c.put(name, idx);
        } catch (Exception e) { return false; }
        return write(new File(baseDir, "groups_meta.json"), m.toString());
    }

    /**
     * Refuses empty names, NOGROUP and DIARY. Returns true without writing when the name is
     * already recorded as empty.
     */
    public boolean addGroup(String name) {
        if (name == null || safe(name).isEmpty() || name.equals(NOGROUP) || name.equals(DIARY)) return false;
        File dir = new File(root, safe(name));
        if (!dir.exists() && !dir.mkdirs()) return false;
        JSONObject m = groupsMeta();
        JSONArray empty = m.optJSONArray("empty");
        try {
            if (empty == null) { empty = new JSONArray(); m.put("empty", empty); }
            for (int i = 0; i < empty.length(); i++) if (name.equals(empty.optString(i))) return true;
            empty.put(name);
            return write(new File(baseDir, "groups_meta.json"), m.toString());
        } catch (Exception e) { return false; }
    }

    /**
     * The folder is renamed into the trash as groups_<safe name>_<millis>, so its notes then show
     * up in trash listings and in sweeps. Returns true when there was no folder to move.
     */
    public synchronized boolean deleteGroup(String name) {
        if (name == null || name.equals(NOGROUP) || name.equals(DIARY)) return false;
        File f = new File(root,safe(name));
        boolean moved = !f.isDirectory() || f.renameTo(new File(trash,"groups_"+safe(name)+"_"+System.currentTimeMillis()));
        JSONObject m = groupsMeta(); JSONArray empty = m.optJSONArray("empty");
        // The group is removed from the "empty" list whether or not the folder move succeeded.
        if (empty!=null) { JSONArray n=new JSONArray(); for(int i=0;i<empty.length();i++){ String s=empty.optString(i); if(!s.equals(name)) n.put(s); }
            try { m.put("empty",n); write(new File(baseDir,"groups_meta.json"),m.toString()); } catch(Exception e){} }
        return moved;
    }

    /**
     * Deletes every top-level trash entry except dot files, counting entries rather than notes,
     * and then resets the metadata to an empty object.
     */
    public synchronized int emptyTrash() {
        int n = 0; File[] fs = trash.listFiles();
        if (fs != null) for (File f : fs) { if (f.getName().startsWith(".")) continue; if (deleteR(f)) n++; }
        writeTrashMeta(new JSONObject());
        return n;
    }
    /**
     * Deletes children first, because File.delete only removes empty directories. Returns whether
     * f itself was deleted.
     */
    static boolean deleteR(File f) {
        if (f.isDirectory()) { File[] cs = f.listFiles(); if (cs != null) for (File c : cs) deleteR(c); }
        return f.delete();
    }

    /**
     * Searches all live notes with no id filter.
     */
    public JSONObject search(String q, int page) { return search(q, page, null); }

    // Case-insensitive line search over note bodies; results are paged 50 notes at a time.
    public JSONObject search(String q, int page, Set<String> allowed) {
        // A blank or null query returns the same keys with zero counts and no hits.
        JSONObject out = new JSONObject(); JSONArray hits = new JSONArray();
        if (page < 0) page = 0;
        int totalHits = 0, totalDocs = 0, pageDocs = 0, skipped = 0; boolean hasMore = false;
        if (q != null && !q.trim().isEmpty()) {
            // Both the query and each line are lowercased with the same locale before comparing.
            // col is the match position in the lowercased line.
            String ql = q.toLowerCase(Locale.CHINA);
            for (Note n : all(false)) {
                if (allowed != null && !allowed.contains(n.id)) continue;
                boolean inTitle = n.title.toLowerCase(Locale.CHINA).contains(ql);
                // The limit of -1 keeps trailing empty lines, so line numbers match the body as
                // stored.
                String[] lines = n.body.split("\n", -1);
                JSONArray ms = new JSONArray();
                for (int i = 0; i < lines.length; i++) {
                    int col = lines[i].toLowerCase(Locale.CHINA).indexOf(ql);
                    if (col < 0) continue;
                    JSONObject mobj = new JSONObject();
                    try {
                        mobj.put("id", n.id); mobj.put("title", n.title); mobj.put("group", n.group);
                        mobj.put("line", i + 1); mobj.put("col", col); mobj.put("text", lines[i].trim());
                        mobj.put("inTitle", inTitle);
                    } catch (Exception ignore) {}
                    ms.put(mobj);
                    totalHits++;
                }
                if (ms.length() > 0) {
                    totalDocs++;
                    // totalDocs and totalHits count every matching note, but only notes on the
                    // requested page add hits. For page 2 the first 100 matching notes are
                    // skipped, the next 50 are returned, and hasMore is set if a 51st one turns
                    // up.
                    if (skipped < page*50) { skipped++; continue; }
                    if (pageDocs >= 50) { hasMore = true; continue; }
                    for (int i=0;i<ms.length();i++) hits.put(ms.opt(i));
                    pageDocs++;
                }
            }
        }
        try {
            out.put("hits",hits); out.put("totalDocs",totalDocs); out.put("page",page);
            out.put("pageDocs",pageDocs); out.put("hasMore",hasMore); out.put("totalHits",totalHits);
        } catch (Exception ignore) {}
        return out;
    }

    // The first folder below the import root names the group; diary files keep their date layout.
    public synchronized int importDir(String srcPath, String group) {
        // Returns -1 when the source is missing or the target group is DIARY. Otherwise returns
        // the number of files that parsed.
        File src = new File(srcPath);
        if (!src.exists() || DIARY.equals(group)) return -1;
        List<File> files = new ArrayList<>(); collect(src, files);
        int n = 0;
        for (File f : files) {
            Note note = parse(f);
            if (note == null) continue;
            // The path of the file's parent folder relative to the source, split on "/". Files
            // directly in the source give an empty first part, so they keep the given group, or
            // NOGROUP.
            String[] parts = f.getParentFile().getAbsolutePath().substring(src.getAbsolutePath().length())
                    .replace('\\', '/').split("/");
            // A first sub-folder name takes precedence over the group argument.
            String g = (group != null && !group.isEmpty()) ? group : "";
            for (String p : parts) if (!p.isEmpty()) { g = p; break; }
            if (g.isEmpty()) g = NOGROUP;
            if (note.diary) {
                importDiaryNote(note);
            } else {
                // An ordinary note found under a folder named DIARY goes to NOGROUP rather than
                // into the diary tree.
                if (DIARY.equals(g)) g = NOGROUP;
                note.group = g;
                note.path = targetFile(g, note.title, null).getAbsolutePath();
            }
            flush(note); n++;
        }
        return n;
    }

    void importDiaryNote(Note note) {
        note.group = DIARY;
        // Keeps the entry's date and moves its sequence up until the file name is free, without an
        // upper limit.
        File f = diaryFile(note.diaryDate, note.diarySeq);
        while (f.exists()) f = diaryFile(note.diaryDate, ++note.diarySeq);
        note.path = f.getAbsolutePath();
        setDiaryName(note);
        flush(note);
    }

    /**
     * Unlike scan, it also collects ".markdown", ".txt" and ".text" files. flush later stores them
     * as ".md".
     */
    void collect(File dir, List<File> out) {
        File[] fs = dir.listFiles(); if (fs == null) return;
        Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) { if (!f.getName().startsWith(".") && !f.getName().equals("assets")) collect(f, out); }
            else if (isText(f)) out.add(f);
        }
    }

    // Public Documents folder when writable, otherwise a folder inside the app directory.
    public File exportDir() {
        // The public Documents lookup is wrapped in a try, and any exception falls through to the
        // app-folder fallback.
        File dir = null;
        try {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "轻便导出");
        } catch (Exception e) {}
        // Falls back to an export folder under baseDir when the public folder is missing and
        // cannot be created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) dir = new File(baseDir, "export");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the absolute path of the copy, or "" when the id is unknown or copying fails.
     */
    public String exportNote(String id) {
        Note n = byId(id);
        if (n == null) return "";
        File dest = new File(exportDir(), safe(n.title) + ".md");
        // Numbered names from _2 upward avoid overwriting an earlier export.
        int i = 1; while (dest.exists()) { dest = new File(exportDir(), safe(n.title) + "_" + (++i) + ".md"); }
        try {
            copy(new File(n.path), dest);
            // Only images the note links into assets are copied, into an assets folder beside the
            // export.
            copyRefs(assetRefs(read(new File(n.path)), assetsRoot()), assetsRoot(), new File(exportDir(), "assets"));
        } catch (IOException e) { return ""; }
        return dest.getAbsolutePath();
    }

    /**
     * Returns "" when the group folder does not exist.
     */
    public String exportGroup(String group) {
        File src = new File(root, safe(group));
        File dest = new File(exportDir(), safe(group));
        if (!src.isDirectory()) return "";
        try {
            copyDir(src, dest);
            // Collects asset links from the group's top-level files only.
            copyGroupAssets(src, dest);
        } catch (IOException e) { return ""; }
        return dest.getAbsolutePath();
    }

    public String exportAll() {
        // Colons in the time stamp become dashes so the folder name is usable on file systems that
        // forbid colons.
        File dest = new File(exportDir(), "全部_" + ts(System.currentTimeMillis()).replace(':', '-'));
        try {
            copyDir(root, dest);
            copyAssetsTree(new File(root, "assets"), new File(dest, "assets"));
        } catch (IOException e) { return ""; }
        return dest.getAbsolutePath();
    }

    File assetsRoot() { return new File(root, "assets"); }

    /**
     * Collects asset links from every ".md" file directly in the group folder and copies them into
     * the export's assets folder.
     */
    void copyGroupAssets(File groupDir, File destDir) throws IOException {
        File assets = assetsRoot();
        List<File> refs = new ArrayList<>();
        File[] fs = groupDir.listFiles(); if (fs == null) return;
        for (File f : fs) if (f.isFile() && f.getName().endsWith(".md")) refs.addAll(assetRefs(read(f), assets));
        copyRefs(refs, assets, new File(destDir, "assets"));
    }

    // Image links in the text that point into the assets folder; anything leaving it is ignored.
    static List<File> assetRefs(String text, File assets) {
        List<File> out = new ArrayList<>();
        if (text == null || assets == null || !assets.isDirectory()) return out;
        // Matches Markdown image links and captures the target up to the first space or ")".
        Matcher m = Pattern.compile("!\\[[^\\]]*\\]\\(\\s*([^)\\s]+)\\s*\\)").matcher(text);
        while (m.find()) {
            String ref = m.group(1).trim();
            // Absolute paths and file: URLs are ignored.
            if (ref.isEmpty() || ref.startsWith("/") || ref.matches("(?i)^file:.*")) continue;
            // "assets/x", "./assets/x" and "../assets/x" keep whatever follows assets/, including
            // subfolders. A target with any other folder is dropped, so a bare name like "x.png"
            // is looked up directly in assets.
            if (ref.matches("^(?:(?:\\.{1,2})/)+assets/.+") || ref.startsWith("assets/")) {
                ref = ref.replaceFirst("^(?:\\.{1,2}/)*assets/", "");
            } else if (ref.indexOf('/') >= 0 || ref.indexOf('\\') >= 0) {
                continue;
            }
            // A remaining path with ".." or a leading dot is dropped, so results stay inside the
            // assets folder. Only existing files are returned, each once.
            if (ref.startsWith(".") || ref.contains("..")) continue;
            File f = new File(assets, ref);
            if (f.isFile() && !out.contains(f)) out.add(f);
        }
        return out;
    }

    /**
     * Each copy keeps its path below assets, and a destination that already exists is left alone.
     */
    static void copyRefs(List<File> refs, File assets, File destDir) throws IOException {
        if (refs.isEmpty() || !assets.isDirectory()) return;
        String base = assets.getAbsolutePath();
        for (File f : refs) {
            // refs must lie under assets, as assetRefs guarantees; + 1 skips the separator.
            File dest = new File(destDir, f.getAbsolutePath().substring(base.length() + 1));
            if (dest.exists()) continue;
            dest.getParentFile().mkdirs();
            copy(f, dest);
        }
    }

    /**
     * Copies every file, whatever its type, unlike copyDir, which copies only ".md" files.
     */
    static void copyAssetsTree(File src, File dest) throws IOException {
        File[] fs = src.listFiles(); if (fs == null) return;
        dest.mkdirs();
        for (File f : fs) {
            if (f.isDirectory()) copyAssetsTree(f, new File(dest, f.getName()));
            else copy(f, new File(dest, f.getName()));
        }
    }

    /**
     * Copies in 8 KB chunks and overwrites dest if it exists.
     */
    static void copy(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src); FileOutputStream os = new FileOutputStream(dest)) {
            byte[] b = new byte[8192]; int len;
            while ((len = in.read(b)) > 0) os.write(b, 0, len);
        }
    }

    /**
     * Copies only ".md" files and skips dot folders. An assets folder is walked, but its image
     * files are left out.
     */
    static void copyDir(File src, File dest) throws IOException {
        dest.mkdirs();
        File[] fs = src.listFiles(); if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) { if (!f.getName().startsWith(".")) copyDir(f, new File(dest, f.getName())); }
            else if (f.getName().endsWith(".md")) copy(f, new File(dest, f.getName()));
        }
    }

    /**
     * In-memory form of one note. parse fills it from a file and flush writes it back.
     */
    public static class Note {
        public String id = "";
        public String title = "";
        public String group = "";
        public String body = "";
        public boolean star = false;
        public boolean pin = false;
        public long remind = 0L;
        public String cycle = "";
        public boolean remindOff = false;
        public boolean remindHome = false;
        public boolean remindDone = false;
        public long created = 0L;
        public long updated = 0L;
        /**
         * The file the note lives in. Empty for a diary placeholder or a deleted diary entry,
         * which makes flush choose a new file.
         */
        public String path = "";
        public boolean trashed = false;
        /**
         * True when the title came from a front-matter title key or from a diary file name.
         */
        public boolean titleFromMeta = false;
        /** True when the file held no id and parse made one up. */
        public boolean idAdded = false;
        public boolean diary = false;
        public String diaryDate = "";
        /**
         * Diary sequence within one date. 1 means the file name has no numeric suffix.
         */
        public int diarySeq = 1;
    }
}
