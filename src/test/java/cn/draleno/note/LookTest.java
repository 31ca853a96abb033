/*
 * Drives a started MainActivity through its Bridge to check theme colours on the window, status
 * bar and root view, following the system night mode, and the colour of the reminder card. It also
 * checks that a PIN lock holds back widget actions until unlock, and that NoteWidget lists notes
 * and opens them. Bridge answers are unwrapped with NotesTest.data and refused, and the main
 * looper is idled before any check of work the activity posts.
 */
package cn.draleno.note;

import static cn.draleno.note.NotesTest.data;
import static cn.draleno.note.NotesTest.refused;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Theme, app lock and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class LookTest {

    @Test public void themeColourAndFollowSystem() throws Exception {
        MainActivity a = StartTest.start();
        // With the follow-system flag false, the first colour is applied to both the status bar
        // and the root background.
        JSONObject t = (JSONObject) data(a.bridge.setTheme("#1c1c1e", false, "", ""));
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(0xFF1C1C1E, a.getWindow().getStatusBarColor());
        assertEquals(0xFF1C1C1E, ((ColorDrawable) a.rootView.getBackground()).getColor());
        // #1c1c1e is reported as dark, so the light-status-bar flag must be clear.
        assertFalse(t.getBoolean("isLight"));
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // A string that is not a colour is refused.
        refused(a.bridge.setTheme("nocolour", false, "", ""));

        data(a.bridge.setTheme("#ffffff", true, "#fafafa", "#101010"));
        // With follow-system on and the night qualifier set, theme() reports the last of the three
        // colours as current.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals("#101010", ((JSONObject) data(a.bridge.theme())).getString("current"));
        // A configuration change tells the page to re-read the theme through
        // onSystemThemeChanged().
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("onSystemThemeChanged()"));

        // The reminder card is built under the theme left by the calls above, and its first
        // child's background is expected to be 0xFF2A2A2C.
        Intent card = new Intent(a, ReminderActivity.class).putExtra("id", "x").putExtra("title", "t").putExtra("ring", true);
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class, card).setup().get();
        View c = ((FrameLayout) r.findViewById(android.R.id.content)).getChildAt(0);
        View cardView = ((ViewGroup) c).getChildAt(0);
        assertEquals(0xFF2A2A2C, ((GradientDrawable) cardView.getBackground()).getColor().getDefaultColor());
    }

    @Test public void lockAsksForPinAndRunsWidgetActionAfterUnlock() throws Exception {
        MainActivity a = StartTest.start();
        assertFalse(a.bridge.locked());
        // A two-digit PIN is refused. Setting a PIN does not lock the activity that set it; only a
        // fresh start is locked.
        refused(a.bridge.setPin("12"));
        data(a.bridge.setPin("1234"));
        assertFalse(a.bridge.locked());

        MainActivity b = StartTest.start();
        assertTrue(b.bridge.locked());
        b.onNewIntent(new Intent(b, MainActivity.class).putExtra("widget_action", "new"));
        ShadowLooper.shadowMainLooper().idle();
        // While locked, the widget's "new" action must not reach the page.
        assertNotEquals("if(typeof newNote==='function')newNote()", shadowOf(b.web).getLastEvaluatedJavascript());
        // A wrong PIN is refused and leaves the activity locked.
        refused(b.bridge.unlock("0000"));
        assertTrue(b.bridge.locked());
        data(b.bridge.unlock("1234"));
        ShadowLooper.shadowMainLooper().idle();
        assertFalse(b.bridge.locked());
        // After unlocking, the held action runs as a newNote call. Its extra is removed from the
        // intent, so it cannot run a second time.
        assertEquals("if(typeof newNote==='function')newNote()", shadowOf(b.web).getLastEvaluatedJavascript());
        assertNull(b.getIntent().getStringExtra("widget_action"));

        // Clearing the PIN needs the right PIN; after that a new start is not locked.
        refused(b.bridge.clearPin("0000"));
        data(b.bridge.clearPin("1234"));
        assertFalse(StartTest.start().bridge.locked());
    }

    @Test public void widgetListsNotesAndOpensThem() throws Exception {
        MainActivity a = StartTest.start();
        AppWidgetManager m = AppWidgetManager.getInstance(a);
        // The shadow creates a widget instance with the real layout, and clicking the plus view
        // fires its pending intent.
        int id = shadowOf(m).createWidget(NoteWidget.class, R.layout.widget_main);
        View w = shadowOf(m).getViewFor(id);
        w.findViewById(R.id.widget_plus).performClick();
        Intent plus = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("new", plus.getStringExtra("widget_action"));
        assertEquals(MainActivity.class.getName(), plus.getComponent().getClassName());

        NoteWidget.Factory f = new NoteWidget.Factory(a);
        f.onDataSetChanged();
        // With no notes the factory has zero rows and the empty view shows its text.
        assertEquals(0, f.getCount());
        assertEquals("还没有便签", ((TextView) w.findViewById(R.id.widget_empty)).getText().toString());

        data(a.bridge.save("", "第一篇", "正文预览", ""));
        String pinned = new JSONObject(a.bridge.save("", "置顶篇", "x", "")).getJSONObject("data").getString("id");
        a.bridge.pin(pinned, true);
        f.onDataSetChanged();
        // The pinned note comes first with its pin marker visible. The other row shows the body
        // text as its preview, and its month label ends with 月.
        assertEquals(2, f.getCount());
        View row = f.getViewAt(0).apply(a, null);
        assertEquals("置顶篇", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_pin).getVisibility());
        View second = f.getViewAt(1).apply(a, null);
        assertEquals("正文预览", ((TextView) second.findViewById(R.id.row_preview)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.row_pin).getVisibility());
        assertTrue(((TextView) second.findViewById(R.id.row_month)).getText().toString().endsWith("月"));

        a.onNewIntent(new Intent(a, MainActivity.class).putExtra("widget_action", "open").putExtra("note_id", pinned));
        ShadowLooper.shadowMainLooper().idle();
        // The open action hands the id to the page as a JSON-quoted argument of openNote.
        assertEquals("if(typeof openNote==='function')openNote(\"" + pinned + "\")", shadowOf(a.web).getLastEvaluatedJavascript());
    }
}
