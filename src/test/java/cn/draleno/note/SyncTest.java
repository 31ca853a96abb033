/*
 * Syncs the app with a WebDAV server run by the rclone command on a free local port, logging in as
 * u with password p. Before each test the server is started and the app is launched, and the
 * server is killed after each test. syncApp goes through Bridge.syncNow and reads the result from
 * the onSyncDone script the page receives. syncOther runs Sync directly on a second Store, which
 * stands for another device sharing the same server folder. The tests compare the up, down and
 * deleted counts and the contents on both sides.
 */
package cn.draleno.note;

import static cn.draleno.note.NotesTest.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** WebDAV sync against Debian's rclone serving WebDAV on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    Process rclone;
    String url;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity act;
    Bridge app;

    /**
     * Binds port 0 so the system picks a port, then closes the socket and hands that port to
     * rclone.
     */
    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    @Before public void serve() throws Exception {
        File served = tmp.newFolder("dav");
        int port = freePort();
        rclone = new ProcessBuilder("rclone", "serve", "webdav", served.getPath(), "--addr", "127.0.0.1:" + port,
            "--user", "u", "--pass", "p", "--etag-hash", "auto").redirectErrorStream(true)
            .redirectOutput(new File(tmp.getRoot(), "rclone.log")).start();
        url = "http://127.0.0.1:" + port + "/";
        // Waits up to 100 × 100 ms for the server to accept a connection, and fails if it never
        // does.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(100); }
        }
        fail("rclone did not start");
    }
    @After public void stop() { rclone.destroy(); }

    @Before public void start() {
        WebDav.paceGapMs = 0;
        act = StartTest.start(); app = act.bridge;
    }

    JSONObject syncApp() throws Exception {
        // Empties the last evaluated script, so an onSyncDone left over from an earlier sync
        // cannot satisfy the wait.
        act.web.evaluateJavascript("", null);
        app.syncNow();
        StartTest.await(() -> String.valueOf(shadowOf(act.web).getLastEvaluatedJavascript()).contains("onSyncDone"));
        String js = shadowOf(act.web).getLastEvaluatedJavascript();
        // Takes the text between "onSyncDone(" (11 characters) and the last ')'. For example,
        // onSyncDone({"ok":true}) gives {"ok":true}.
        return new JSONObject(js.substring(js.indexOf("onSyncDone(") + 11, js.lastIndexOf(')')));
    }
    JSONObject syncOther(Store other, String pass) throws Exception {
        // Runs on the calling thread and returns the result object directly. pass lets a test log
        // in with a wrong password.
        return new Sync(act, other, new WebDav(url, "u", pass)).run();
    }

    @Test public void notesImagesDiaryAndDeletionsGoBothWays() throws Exception {
        data(app.setDavConfig(url, "u", "p"));
        JSONObject test = (JSONObject) data(app.davTest());
        assertTrue(test.toString(), test.getBoolean("ok"));
        assertEquals(url.substring(7, url.length() - 1), test.getString("lastTarget"));

        String id = app.store.save(null, "共享", "第一版", "工作", false).id;
        Store.write(new File(app.store.assetsRoot(), "a.png"), "png-a");
        app.store.saveDiary("", "甲的日记", "2026-12-16");
        JSONObject r = syncApp();
        assertTrue(r.toString(), r.getBoolean("ok"));
        // Three uploads: the note, the image and the diary entry.
        assertEquals(3, r.getInt("up"));
        Notification done = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SyncService.ID_DONE);
        assertTrue(done.extras.getString(Notification.EXTRA_TEXT).startsWith("同步完成"));
        // the service's start arrives only after the sync has ended
        ServiceController<SyncService> svc = Robolectric.buildService(SyncService.class, shadowOf(act.getApplication()).getNextStartedService());
        // The service stops itself as soon as it starts.
        assertTrue(shadowOf(svc.create().startCommand(0, 1).get()).isStoppedBySelf());
        svc.destroy();

        Store b = new Store(tmp.newFolder("b"));
        assertEquals(3, syncOther(b, "p").getInt("down"));
        assertEquals("第一版", b.byId(id).body);
        assertEquals("png-a", Store.read(new File(b.assetsRoot(), "a.png")));
        assertEquals("甲的日记", Store.read(new File(b.root, "日记/2026/12/16/2026-12-16.md")).replaceAll("(?s).*---\n\n", ""));

        // updated stamps have whole-second resolution, so this wait makes the next edit strictly
        // newer.
        Thread.sleep(1100);
        b.save(id, "共享", "乙改过", "工作", false);
        String id2 = b.save(null, "collection 清单", "x", "生活", false).id;
        Store.write(new File(b.assetsRoot(), "b.png"), "png-b");
        syncOther(b, "p");
        // Three downloads: the changed note, the new note and the new image.
        assertEquals(3, syncApp().getInt("down"));
        assertEquals("乙改过", app.store.byId(id).body);
        assertTrue(new File(app.store.assetsRoot(), "b.png").isFile());

        app.delete(id2);
        assertEquals(1, syncApp().getInt("deleted"));
        // The deletion travels to the other side as a trashed note rather than a removed one, and
        // a further sync finds nothing left to move.
        assertEquals(1, syncOther(b, "p").getInt("deleted"));
        assertTrue(b.byId(id2).trashed);
        JSONObject quiet = syncOther(b, "p");
        assertEquals(0, quiet.getInt("up") + quiet.getInt("down") + quiet.getInt("deleted"));
    }

    @Test public void clashKeepsLaterNoteAndBothDiaries() throws Exception {
        data(app.setDavConfig(url, "u", "p"));
        String id = app.store.save(null, "冲突", "原文", "", false).id;
        syncApp();
        Store b = new Store(tmp.newFolder("b"));
        syncOther(b, "p");
        b.save(id, "冲突", "乙先改", "", false);
        // The wait makes the app's edit the later one. Both sides also write a diary entry for the
        // same day.
        Thread.sleep(1100);
        app.store.save(id, "冲突", "甲后改", "", false);
        app.store.saveDiary("", "甲写的", "2026-12-01");
        b.saveDiary("", "乙写的", "2026-12-01");
        // B uploads first, then the app resolves the clash, then B fetches the outcome.
        syncOther(b, "p");
        syncApp();
        syncOther(b, "p");
        assertEquals("甲后改", app.store.byId(id).body);
        assertEquals("甲后改", b.byId(id).body);
        for (Store s : new Store[]{app.store, b}) {
            File day = new File(s.root, "日记/2026/12/01");
            // Both diary entries survive on both sides as two files in the day folder.
            assertEquals(2, day.list().length);
        }
    }

    @Test public void wrongPasswordOrStoppedServerChangesNothing() throws Exception {
        String id = app.store.save(null, "本地", "不动", "", false).id;
        data(app.setDavConfig(url, "u", "wrong"));
        JSONObject test = (JSONObject) data(app.davTest());
        // The wrong password yields a 401 on listing, the sync fails, and no remote folder is
        // created.
        assertFalse(test.getBoolean("ok")); assertEquals(401, test.getInt("lastListCode"));
        JSONObject r = syncApp();
        assertFalse(r.getBoolean("ok")); assertEquals(401, r.getInt("lastListCode"));
        assertFalse(new File(tmp.getRoot(), "dav/" + Sync.REMOTE).exists());

        // Nothing listens on a newly freed port, so the connection is refused.
        data(app.setDavConfig("http://127.0.0.1:" + freePort() + "/", "u", "p"));
        JSONObject t2 = (JSONObject) data(app.davTest());
        assertEquals(t2.toString(), "refused", t2.getString("diag"));
        r = syncApp();
        assertFalse(r.getBoolean("ok")); assertEquals("refused", r.getString("diag"));
        assertEquals("不动", app.store.byId(id).body);

        // This socket accepts connections but never answers, so the https request waits until the
        // 500 ms read timeout. The diag value is then timeout, and the FutureTask bounds the wait
        // at 20 s.
        try (ServerSocket silent = new ServerSocket(0)) {
            WebDav dav = new WebDav("https://127.0.0.1:" + silent.getLocalPort() + "/", "u", "p");
            dav.readTimeoutMs = 500;
            FutureTask<String> list = new FutureTask<>(() -> { try { dav.req("PROPFIND", "", null); } catch (Exception e) { } return dav.diag; });
            new Thread(list).start();
            assertEquals("timeout", list.get(20, TimeUnit.SECONDS));
        }
        // None of the failed attempts writes a sync state file.
        assertFalse(new File(app.store.baseDir, ".sync_state.json").exists());
    }
}
