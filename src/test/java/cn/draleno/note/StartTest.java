/*
 * Holds the shared helpers the other tests use (the app context, a launcher-like start, and a
 * condition wait), and tests startup, the boot receiver, reloading on resume and exiting. start
 * builds MainActivity, lets its posted startup work run, and clears Android's pending-permission
 * flag. Tests that need background work finished call await, which steps the main looper and
 * sleeps in turns.
 */
package cn.draleno.note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Start, boot, and back then exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Context ctx() { return RuntimeEnvironment.getApplication(); }
    static AlarmManager alarms() { return (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE); }

    /** Idles the main looper until cond holds (background threads finish), at most 5 s. */
    static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // At most 250 rounds of 20 ms each, about 5 s. Each round advances the main looper and
        // also sleeps, so that background threads get time to post results.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Fails here if the condition still does not hold after the last round.
        assertTrue(cond.getAsBoolean());
    }

    static Store.Note futureReminder(Store s) {
        // A reminder one hour ahead.
        return s.save(null, "会议", "带材料", "工作", false, System.currentTimeMillis() + 3_600_000L);
    }

    /** Starts the app as the launcher does; the user then answers the storage dialog of onCreate. */
    static MainActivity start() {
        // setup runs the activity through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
        try {
            // Activity keeps this private flag set while a permission request is open and ignores
            // new requests until it clears. Clearing it stands for the answered storage dialog, so
            // later requests such as askNotify go through.
            java.lang.reflect.Field f = android.app.Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            f.setAccessible(true); f.set(c.get(), false);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        return c.get();
    }

    /**
     * The Store is prepared before the app starts, so the test can check what startup does by
     * itself.
     */
    @Test public void startLoadsPageBindsAppAndRunsStartWork() throws Exception {
        Store s = new Store(ctx());
        Store.Note n = futureReminder(s);
        Store.Note both = s.save(null, "旧星标", "x", "工作", true);
        s.starNotes(Collections.singleton(both.id), true);
        File old = new File(s.trash, "工作/old.md");
        Store.write(old, "---\nid: old1\ntitle: old\n---\n");
        s.markTrashed(old);
        org.json.JSONObject meta = s.readTrashMeta();
        // A trash time of 1 ms after the epoch makes the file older than any retention period.
        meta.put("工作/old.md", 1L);
        Store.write(new File(s.trash, Store.TRASH_META), meta.toString());

        MainActivity a = start();
        assertEquals("file:///android_asset/app.html", shadowOf(a.web).getLastLoadedUrl());
        assertSame(a.bridge, shadowOf(a.web).getJavascriptInterface("App"));
        await(() -> shadowOf(alarms()).getScheduledAlarms().size() == 1);
        assertEquals(n.remind / 60000 * 60000, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
        // The startup work deletes the expired trash file and clears the star on the note both.
        await(() -> !old.exists() && !s.byId(both.id).star);

        ViewGroup root = (ViewGroup) a.rootView;
        // A second view covers the web view until bridge.ready() is called, and then only the web
        // view remains.
        assertEquals(2, root.getChildCount());
        a.bridge.ready();
        await(() -> root.getChildCount() == 1 && root.getChildAt(0) == a.web);
    }

    @Test public void bootReschedulesOnlyOnItsActions() throws Exception {
        Store.Note n = futureReminder(new Store(ctx()));
        // Neither an unrelated broadcast nor SCREEN_ON may reschedule anything. The 300 ms sleep
        // gives any background work the chance to show up.
        ctx().sendBroadcast(new Intent("cn.draleno.note.OTHER").setPackage(ctx().getPackageName()));
        new BootReceiver().onReceive(ctx(), new Intent(Intent.ACTION_SCREEN_ON));
        Thread.sleep(300);
        ShadowLooper.shadowMainLooper().idle();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx().getPackageName()));
        await(() -> shadowOf(alarms()).getScheduledAlarms().size() == 1);
        assertEquals(n.remind / 60000 * 60000, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
    }

    @Test @org.robolectric.annotation.Config(shadows = PageHost.Web.class)
    public void backFromBackgroundReloadsWhenNotesChanged() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(200));
        c.pause();
        PageHost.Web.scripts.clear();
        c.resume();
        // A resume while notesStale is false does not reload the page, and a resume while it is
        // true calls onAppResume() and resets the flag.
        assertFalse(PageHost.Web.scripts.toString().contains("onAppResume()"));
        c.pause();
        MainActivity.notesStale = true;
        c.resume();
        assertTrue(PageHost.Web.scripts.toString().contains("onAppResume()"));
        assertFalse(MainActivity.notesStale);
    }

    @Test public void exitAppFinishes() throws Exception {
        MainActivity a = start();
        // Back first asks the page through requestExit(). The activity only finishes once the page
        // calls exitApp.
        a.onBackPressed();
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("requestExit()"));
        assertFalse(a.isFinishing());
        a.bridge.exitApp();
        await(a::isFinishing);
    }
}
