/*
 * Checks Store rules on a temporary folder: resolving duplicate note ids, parsing diary paths,
 * sweeping the trash by age, and collecting image references. The diary path and asset reference
 * helpers are static, so some tests need no Store.
 */
package cn.draleno.note;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store's rules that the note jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void duplicateIdsAreSplitKeepingTheNewer() throws Exception {
        Store s = new Store(tmp.getRoot());
        Store.write(new File(s.root, "A/old.md"), "---\nid: same\ntitle: old\nupdated: 2020-01-01 00:00:00\n---\n\nx");
        Store.write(new File(s.root, "B/new.md"), "---\nid: same\ntitle: new\nupdated: 2024-01-01 00:00:00\n---\n\ny");
        List<Store.Note> all = s.all(false);
        assertNotEquals(all.get(0).id, all.get(1).id);
        assertEquals("new", s.byId("same").title);
        // The file with the later updated stamp keeps the id, and the older file is given a new
        // one, so all() returns two different ids.
        assertFalse(Store.read(new File(s.root, "A/old.md")).contains("id: same"));
    }

    @Test public void diaryPathsMustMatchTheirDateTree() {
        File d = new File("/n/日记/2026/03/05");
        // diaryPath returns year, month, day and sequence. A plain name is sequence 1, and the （2）
        // suffix is 2.
        assertArrayEquals(new int[]{2026, 3, 5, 1}, Store.diaryPath(new File(d, "2026-03-05.md")));
        assertArrayEquals(new int[]{2026, 3, 5, 2}, Store.diaryPath(new File(d, "2026-03-05（2）.md")));
        // The date in the file name must match its folders. ASCII (0), the impossible date 02/30
        // and a root other than 日记 are all rejected.
        assertNull(Store.diaryPath(new File(d, "2026-03-06.md")));
        assertNull(Store.diaryPath(new File(d, "2026-03-05(0).md")));
        assertNull(Store.diaryPath(new File("/n/日记/2026/02/30/2026-02-30.md")));
        assertNull(Store.diaryPath(new File("/n/别的/2026/03/05/2026-03-05.md")));
    }

    @Test public void sweepDeletesOnlyExpiredAndStampsUnknown() throws Exception {
        Store s = new Store(tmp.getRoot());
        File old = new File(s.trash, "G/old.md"), fresh = new File(s.trash, "G/new.md"), unknown = new File(s.trash, "G/u.md");
        for (File f : new File[]{old, fresh, unknown}) Store.write(f, "x");
        JSONObject m = new JSONObject();
        m.put("G/old.md", System.currentTimeMillis() - 10 * 86_400_000L);
        m.put("G/new.md", System.currentTimeMillis());
        m.put("G/gone.md", 1L);
        Store.write(new File(s.trash, Store.TRASH_META), m.toString());
        // A retention of 0 days deletes nothing. With 7 days, only the entry stamped 10 days ago
        // goes.
        assertEquals(0, s.sweepTrash(0));
        assertEquals(1, s.sweepTrash(7));
        assertFalse(old.exists()); assertTrue(fresh.exists()); assertTrue(unknown.exists());
        JSONObject after = s.readTrashMeta();
        // The sweep adds a time for the file that had none and drops the entry for a file that no
        // longer exists.
        assertTrue(after.has("G/u.md")); assertFalse(after.has("G/gone.md"));
    }

    @Test public void assetRefsStayInsideAssets() throws Exception {
        File assets = tmp.newFolder("assets");
        Store.write(new File(assets, "a.png"), "a");
        Store.write(new File(assets, "sub/b.png"), "b");
        String text = "![](assets/a.png) ![x](../assets/sub/b.png) ![](a.png) ![](assets/../secret) ![](/etc/passwd) ![](other/a.png) ![](assets/none.png)";
        // Only references that resolve to existing files inside assets are returned, in text
        // order. The bare name, the .. escape, the absolute path, the other folder and the missing
        // file are all left out.
        assertEquals(List.of(new File(assets, "a.png"), new File(assets, "sub/b.png")), Store.assetRefs(text, assets));
    }
}
