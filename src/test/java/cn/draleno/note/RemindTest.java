/*
 * Tests the diary and reminder calls a page makes through the Bridge, and what happens when a
 * reminder goes off. Each test gets a freshly started MainActivity and its Bridge from
 * StartTest.start. NotesTest.data unwraps a Bridge result and NotesTest.refused checks that a call
 * was turned down. Reminder state is read back from the Store and from Robolectric's AlarmManager
 * and NotificationManager shadows. The firing test sends the scheduled alarm's own PendingIntent,
 * then follows the ring service, the reminder card and the note's next time.
 */
package cn.draleno.note;

import static cn.draleno.note.NotesTest.data;
import static cn.draleno.note.NotesTest.refused;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Diary and reminders through the Bridge, and a reminder firing. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    MainActivity act;
    Bridge app;

    /**
     * Every test starts from a new activity, so the Bridge and its Store are never shared between
     * tests.
     */
    @Before public void start() { act = StartTest.start(); app = act.bridge; }
    AlarmManager am() { return (AlarmManager) act.getSystemService(Context.ALARM_SERVICE); }
    NotificationManager nm() { return (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE); }

    @Test public void diaryEntriesWriteEditDeleteAndMarkedDates() throws Exception {
        // An empty id creates a new entry for the given date.
        JSONObject a = (JSONObject) data(app.saveDiary("", "早上跑步", "2026-12-16"));
        JSONObject b = (JSONObject) data(app.saveDiary("", "晚上读书", "2026-12-16"));
        // A second entry on the same day gets the （2） suffix in both its title and its file name,
        // and the file sits under 日记/year/month/day.
        assertEquals("2026-12-16（2）", b.getString("title"));
        assertTrue(new File(app.store.root, "日记/2026/12/16/2026-12-16（2）.md").isFile());
        // Passing a's id edits that entry in place, so the day still holds two entries afterwards.
        data(app.saveDiary(a.getString("id"), "早上游泳", "2026-12-16"));
        JSONArray day = (JSONArray) data(app.diary("2026-12-16"));
        assertEquals(2, day.length());
        assertEquals("早上游泳", day.getJSONObject(0).getString("body"));
        data(app.saveDiary("", "别的日子", "2026-12-03"));
        // diaryDates lists only the days of the month that have entries, earliest first: 03 comes
        // before 16.
        assertEquals(new JSONArray(List.of("2026-12-03", "2026-12-16")).toString(), data(app.diaryDates("2026-12")).toString());
        // Saving a blank body under an existing id removes the entry and reports deleted: true.
        assertTrue(((JSONObject) data(app.saveDiary(b.getString("id"), "  ", "2026-12-16"))).getBoolean("deleted"));
        assertEquals(1, ((JSONArray) data(app.diary("2026-12-16"))).length());
        // A blank body with no id also reports deleted, and nothing is written for that day.
        assertTrue(((JSONObject) data(app.saveDiary("", "", "2026-12-20"))).getBoolean("deleted"));
        assertEquals(0, ((JSONArray) data(app.diary("2026-12-20"))).length());
        // A date that is not in year-month-day form is refused.
        refused(app.saveDiary("", "x", "16/12/2026"));
        // Diary entries are kept apart from notes, so the note list stays empty.
        assertEquals(0, ((JSONArray) data(app.notes(""))).length());
    }

    @Test public void reminderAskSetOffOnDoneAndList() throws Exception {
        // With notifications off, askNotify has to request the POST_NOTIFICATIONS runtime
        // permission.
        shadowOf(nm()).setNotificationsEnabled(false);
        app.askNotify();
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // This stands for the user granting the request, and the answer reaches the page as
        // onNotifyPerm(true).
        act.onRequestPermissionsResult(MainActivity.REQ_PERM_NOTIF, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.shadowMainLooper().idle();
        assertTrue(shadowOf(act.web).getLastEvaluatedJavascript().contains("onNotifyPerm(true)"));

        String id = ((JSONObject) data(app.save("", "交房租", "x", ""))).getString("id");
        // One day ahead of now.
        long at = System.currentTimeMillis() + 86_400_000L;
        data(app.setRemind(id, at, "term:24", true));
        Store.Note n = app.store.byId(id);
        assertEquals("term:24", n.cycle); assertTrue(n.remindHome);
        // The alarm is set to the start of the minute: at / 60000 * 60000, so 90_061_000 becomes
        // 90_060_000.
        assertEquals(at / 60000 * 60000, shadowOf(am()).getNextScheduledAlarm().triggerAtTime);
        assertEquals(1, ((JSONArray) data(app.reminders())).length());
        // Turning a reminder off cancels its alarm, and turning it back on schedules it again.
        data(app.remindOff(id, true));
        assertTrue(app.store.byId(id).remindOff);
        assertNull(shadowOf(am()).getNextScheduledAlarm());
        data(app.remindOff(id, false));
        assertNotNull(shadowOf(am()).getNextScheduledAlarm());
        data(app.remindDone(id));
        // A time of 0 is refused, and so is an id that no note has.
        refused(app.setRemind(id, 0, "", false));
        refused(app.remindOff("nope", true));
    }

    /**
     * Searches the view tree depth first for a TextView whose text is exactly text, and returns
     * the first match or null.
     */
    static TextView byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = byText(((ViewGroup) v).getChildAt(i), text); if (t != null) return t;
        }
        return null;
    }

    @Test public void firedAlarmRingsShowsCardAndAdvances() throws Exception {
        // The reminder is two minutes ahead and repeats with the "daily" cycle. It is scheduled
        // directly, without the Bridge.
        String id = app.store.save(null, "吃药", "饭后一片", "", false, System.currentTimeMillis() + 120_000L, "daily").id;
        Store.Note n = app.store.byId(id);
        Reminders.schedule(act, n);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am()).getNextScheduledAlarm();
        // 到点：闹钟的广播原样发出
        alarm.operation.send();
        ShadowLooper.shadowMainLooper().idle();
        // Firing starts the ring service and the card activity, and posts a notification whose id
        // is Reminders.code(n.id).
        Intent svc = shadowOf(act.getApplication()).getNextStartedService();
        assertEquals(ReminderService.class.getName(), svc.getComponent().getClassName());
        Intent card = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), card.getComponent().getClassName());
        Notification posted = shadowOf(nm()).getNotification(Reminders.code(n.id));
        assertEquals("吃药", posted.extras.getString(Notification.EXTRA_TITLE));
        long first = n.remind;
        // The daily cycle moves the reminder on by exactly Cycles.DAY on a background thread, so
        // the test polls for it.
        StartTest.await(() -> app.store.byId(n.id).remind == first + Cycles.DAY);

        // 响铃服务：前台通知带「停止铃声」
        ReminderService rs = Robolectric.buildService(ReminderService.class, svc).create().get();
        rs.onStartCommand(svc, 0, 1);
        assertTrue(ReminderService.active);
        // The foreground notification carries two actions, one of them stopping the ring.
        assertEquals(2, shadowOf(rs).getLastForegroundNotification().actions.length);
        Intent stop = new Intent(act, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_STOP_RING).putExtra("id", n.id);
        // The stop action marks the stop as coming from the user and removes the reminder's
        // notification.
        new ReminderReceiver().onReceive(act, stop);
        assertTrue(ReminderService.byUser);
        assertNull(shadowOf(nm()).getNotification(Reminders.code(n.id)));

        // 卡片「稍后 10 分钟」
        ReminderActivity ra = Robolectric.buildActivity(ReminderActivity.class, card).setup().get();
        byText(ra.getWindow().getDecorView(), "稍后 10 分钟").performClick();
        assertTrue(ra.isFinishing());
        long snoozed = app.store.byId(n.id).remind;
        // Snoozing puts the reminder about ten minutes from now, give or take one minute, and sets
        // notesStale so the main page reloads on resume.
        assertTrue(Math.abs(snoozed - System.currentTimeMillis() - 600_000L) < 61_000L);
        assertTrue(MainActivity.notesStale);

        // 卡片「完成」：提醒还在未来，只重新排
        ReminderActivity rb = Robolectric.buildActivity(ReminderActivity.class, card).setup().get();
        // When the reminder is still in the future, Done leaves its time alone and schedules the
        // alarm at that same time again.
        byText(rb.getWindow().getDecorView(), "完成").performClick();
        assertEquals(snoozed, app.store.byId(n.id).remind);
        assertEquals(snoozed, shadowOf(am()).getNextScheduledAlarm().triggerAtTime);

        // 卡片开着时点另一条提醒通知上的「稍后」
        String other = app.store.save(null, "开会", "", "", false, System.currentTimeMillis() + 120_000L, "").id;
        // A new intent that carries another id with snooze=true snoozes that note and leaves the
        // card's own note unchanged.
        Robolectric.buildActivity(ReminderActivity.class, card).setup()
            .newIntent(new Intent(act, ReminderActivity.class).putExtra("id", other).putExtra("snooze", true));
        assertEquals(snoozed, app.store.byId(n.id).remind);
        // Other was two minutes ahead, and after the snooze it is more than 500 s ahead.
        assertTrue(app.store.byId(other).remind > System.currentTimeMillis() + 500_000L);
    }
}
