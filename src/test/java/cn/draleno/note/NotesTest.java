/*
 * Calls Bridge the way the page does, where every call answers with JSON holding ok and data. It
 * checks the home list order, saving and moving note files, actions on several notes with their
 * alarms, the trash, notes without front matter, search paging, groups, import and export. Each
 * test starts from a freshly started activity.
 */
package cn.draleno.note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Notes, groups, trash, search, import and export through the Bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    MainActivity act;
    Bridge app;

    @Before public void start() { act = StartTest.start(); app = act.bridge; }

    /**
     * Fails with the raw reply as the message if ok is false; otherwise returns the data value as
     * is.
     */
    static Object data(String r) throws Exception {
        JSONObject o = new JSONObject(r);
        assertTrue(r, o.getBoolean("ok"));
        return o.get("data");
    }
    static void refused(String r) throws Exception { assertFalse(r, new JSONObject(r).getBoolean("ok")); }
    static List<String> titles(Object arr) throws Exception {
        JSONArray a = (JSONArray) arr; List<String> t = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) t.add(a.getJSONObject(i).getString("title"));
        return t;
    }
    /**
     * An empty id makes save create a new note; the new id is read from the reply.
     */
    String save(String title, String body, String group) throws Exception {
        return ((JSONObject) data(app.save("", title, body, group))).getString("id");
    }

    @Test public void homeListsLiveNotesPinnedFirstThenNewest() throws Exception {
        // The saves are more than a second apart so each note gets a distinct time for
        // newest-first ordering.
        String a = save("甲", "a", ""); Thread.sleep(1100);
        String b = save("乙", "b", "工作"); Thread.sleep(1100);
        save("丙", "c", "");
        // The diary entry never appears in the home list, which holds only the three notes.
        app.saveDiary("", "今天晴", "2026-12-01");
        data(app.pin(a, true));
        data(app.setRemind(b, System.currentTimeMillis() + 3_600_000L, "daily", true));
        JSONArray home = (JSONArray) data(app.notes(""));
        // The pinned 甲 comes first, then the newer 丙. Setting a reminder on 乙 does not move it
        // ahead of 丙.
        assertEquals(List.of("甲", "丙", "乙"), titles(home));
        JSONObject yi = home.getJSONObject(2);
        assertEquals("工作", yi.getString("group"));
        assertTrue(yi.getBoolean("remindHome"));
        assertEquals("b", yi.getString("preview"));
    }

    @Test public void writeEditAndReadNote() throws Exception {
        String id = save("计划", "# 标题\n![](assets/a.png)", "工作");
        JSONObject n = (JSONObject) data(app.note(id));
        assertEquals("# 标题\n![](assets/a.png)", n.getString("body"));
        data(app.save(id, "新计划", "改过", "生活"));
        // Changing title and group moves the file from 工作/计划.md to 生活/新计划.md.
        assertTrue(new File(app.store.root, "生活/新计划.md").isFile());
        assertFalse(new File(app.store.root, "工作/计划.md").exists());
        assertEquals("改过", ((JSONObject) data(app.note(id))).getString("body"));
        // save refuses the diary group, and note refuses an unknown id.
        refused(app.save("", "x", "y", Store.DIARY));
        refused(app.note("nope"));
    }

    @Test public void actionsOnSeveralNotes() throws Exception {
        String a = save("一", "1", ""), b = save("二", "2", "");
        // Calls on several notes take the ids as a JSON array string.
        String both = new JSONArray(List.of(a, b)).toString();
        data(app.pin(both, true)); data(app.star(both, true)); data(app.move(both, "目标"));
        Store.Note n = app.store.byId(a);
        assertTrue(n.pin && n.star); assertEquals("目标", n.group);
        assertTrue(new File(app.store.root, "目标/二.md").isFile());
        long at = System.currentTimeMillis() + 7_200_000L;
        data(app.setRemind(both, at, "workdays", false));
        assertEquals("workdays", app.store.byId(b).cycle);
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        // Each reminded note schedules its own alarm, so clearing one leaves one scheduled.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        data(app.clearRemind(new JSONArray(List.of(a)).toString()));
        assertEquals(0, app.store.byId(a).remind);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(2, data(app.delete(both)));
        assertTrue(((JSONArray) data(app.notes(""))).length() == 0);
        // Deleting the same ids again is refused once they are in the trash, and an empty id list
        // is refused.
        refused(app.delete(both));
        refused(app.move("[]", "目标"));
    }

    @Test public void trashRestorePurgeEmptyAndKeepDays() throws Exception {
        String a = save("留", "1", "G"), b = save("删", "2", "G"), c = save("清", "3", "G");
        app.delete(a); app.delete(b); app.delete(c);
        assertEquals(3, ((JSONArray) data(app.trash())).length());
        data(app.restore(a));
        // Restoring puts the note back at its group path. A purged note is gone and cannot be
        // restored.
        assertTrue(new File(app.store.root, "G/留.md").isFile());
        data(app.purge(b));
        assertNull(app.store.byId(b));
        refused(app.restore(b));
        // Only 清 is still in the trash, so emptying it reports 1.
        assertEquals(1, data(app.emptyTrash()));
        assertEquals(0, ((JSONArray) data(app.trash())).length());
        data(app.setKeepDays(7));
        assertEquals(7, ((JSONObject) data(app.info())).getInt("keepDays"));
        refused(app.setKeepDays(-1));
    }

    @Test public void fileWithoutFrontMatterKeepsItsListedId() throws Exception {
        // A file with no front matter takes its title from its first heading. The id it is listed
        // under keeps working for note, save and delete.
        Store.write(new File(app.store.root, Store.NOGROUP + "/外来.md"), "# 外来笔记\n没有头信息的文件");
        String id = ((JSONArray) data(app.notes(""))).getJSONObject(0).getString("id");
        assertEquals("外来笔记", ((JSONObject) data(app.note(id))).getString("title"));
        data(app.save(id, "外来笔记", "改过", ""));
        assertEquals("改过", app.store.byId(id).body);
        data(app.delete(new JSONArray(List.of(id)).toString()));
        assertTrue(app.store.byId(id).trashed);
    }

    @Test public void searchPagesAndGroupLimit() throws Exception {
        // 55 notes all contain "买 Apple": 5 in 甲 and 50 in 乙. The lowercase query still finds all
        // 55, in pages of 50.
        for (int i = 0; i < 55; i++) Store.write(new File(app.store.root, (i < 5 ? "甲" : "乙") + "/n" + i + ".md"), "---\nid: id" + i + "\ngroup: " + (i < 5 ? "甲" : "乙") + "\n---\n\n买 Apple\n");
        JSONObject p0 = (JSONObject) data(app.search("apple", 0, ""));
        assertEquals(55, p0.getInt("totalDocs")); assertEquals(50, p0.getInt("pageDocs")); assertTrue(p0.getBoolean("hasMore"));
        JSONObject p1 = (JSONObject) data(app.search("apple", 1, ""));
        assertEquals(5, p1.getInt("pageDocs")); assertFalse(p1.getBoolean("hasMore"));
        JSONObject g = (JSONObject) data(app.search("apple", 0, "甲"));
        assertEquals(5, g.getInt("totalDocs"));
        assertEquals(1, g.getJSONArray("hits").getJSONObject(0).getInt("line"));
    }

    @Test public void groupsAddRenamePinColourDelete() throws Exception {
        data(app.addGroup("读书"));
        // Blank names and the no-group name are refused.
        refused(app.addGroup("  "));
        refused(app.addGroup(Store.NOGROUP));
        String id = save("书单", "x", "读书");
        data(app.renameGroup("读书", "阅读"));
        // Renaming a group moves its notes with it.
        assertEquals("阅读", app.store.byId(id).group);
        data(app.addGroup("旅行"));
        data(app.pinGroup("旅行", true));
        data(app.setGroupColor("阅读", 3));
        data(app.addGroup("生活")); data(app.setGroupColor("生活", 2));
        // Renaming keeps the group's colour (2) and leaves no entry under the old name and no
        // duplicate of the new one.
        data(app.renameGroup("生活", "家庭"));
        JSONArray gs = (JSONArray) data(app.groups());
        // The pinned group is listed first and the no-group entry last.
        assertEquals("旅行", gs.getJSONObject(0).getString("name"));
        assertTrue(gs.getJSONObject(0).getBoolean("pinned"));
        JSONObject read = null, home = null; List<String> names = new ArrayList<>();
        for (int i = 0; i < gs.length(); i++) {
            JSONObject g = gs.getJSONObject(i); names.add(g.getString("name"));
            if (g.getString("name").equals("阅读")) read = g;
            if (g.getString("name").equals("家庭")) home = g;
        }
        assertEquals(1, read.getInt("count"));
        assertEquals(3, read.getInt("color"));
        assertEquals(1, Collections.frequency(names, "家庭"));
        assertFalse(names.contains("生活"));
        assertEquals(2, home.getInt("color"));
        assertEquals(Store.NOGROUP, gs.getJSONObject(gs.length() - 1).getString("name"));
        refused(app.renameGroup("阅读", ""));
        data(app.deleteGroup("阅读"));
        // Deleting a group sends its notes to the trash. Restoring puts a note back in its old
        // folder even though the group was deleted.
        assertTrue(app.store.byId(id).trashed);
        data(app.restore(id));
        assertTrue(new File(app.store.root, "阅读/书单.md").isFile());
        refused(app.deleteGroup(Store.NOGROUP));
    }

    @Test public void importFolderAndOpenedFileAndSelectedText() throws Exception {
        File src = new File(act.getCacheDir(), "in");
        Store.write(new File(src, "a.md"), "# 顶层\n正文");
        Store.write(new File(src, "项目/b.txt"), "子文件夹");
        // Top-level files go into the given group, and files in a subfolder go into a group named
        // after it. Titles come from a heading or the first line, and .txt becomes .md.
        assertEquals(2, data(app.importDir(src.getPath(), "收件")));
        assertTrue(new File(app.store.root, "收件/顶层.md").isFile());
        assertTrue(new File(app.store.root, "项目/子文件夹.md").isFile());
        refused(app.importDir("/no/such/dir", ""));

        File f = new File(act.getCacheDir(), "外部.md");
        Store.write(f, "外部内容");
        act.setIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        // An opened file becomes a note titled after its file name. A second call is refused, so
        // the intent is only taken once.
        JSONObject n = (JSONObject) data(app.importOpen());
        assertEquals("外部", n.getString("title"));
        assertEquals("外部内容", app.store.byId(n.getString("id")).body);
        refused(app.importOpen());
        // Selected text from a PROCESS_TEXT intent becomes the body of a new note.
        act.setIntent(new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "选中的文字"));
        assertEquals("选中的文字", app.store.byId(((JSONObject) data(app.importOpen())).getString("id")).body);
    }

    @Test public void exportNoteGroupAll() throws Exception {
        Store.write(new File(app.store.assetsRoot(), "p.png"), "png");
        String id = save("带图", "![](assets/p.png)", "相册");
        File note = new File((String) data(app.exportNote(id)));
        assertTrue(note.isFile());
        // Exporting a note copies the assets it refers to next to it. Group and full exports
        // return folders holding the .md files, and unknown groups or notes are refused.
        assertTrue(new File(note.getParentFile(), "assets/p.png").isFile());
        assertTrue(new File((String) data(app.exportGroup("相册")), "带图.md").isFile());
        assertTrue(new File((String) data(app.exportAll()), "相册/带图.md").isFile());
        refused(app.exportGroup("没有"));
        refused(app.exportNote("nope"));
    }
}
