/*
 * Home-screen widget: a title bar with the logo and a + button, and the list of notes (pinned
 * first, then newest) through Rows, a RemoteViewsService. + opens MainActivity with
 * widget_action=new; a row opens it with widget_action=open and note_id. Bridge.changed() asks the
 * list to reload whenever notes change.
 */
package cn.draleno.note;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each update builds one RemoteViews per widget id and binds its list to the Rows service. Rows'
 * Factory reloads notes from a fresh Store whenever the list data is marked changed, and turns
 * each note into a row. Row clicks combine one mutable template PendingIntent with a per-row
 * fill-in that carries note_id, while the plus button and title box use their own immutable
 * PendingIntents. The three PendingIntents use request codes 0, 1 and 2 because extras alone do
 * not make PendingIntents distinct.
 */
public class NoteWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_main);
            Intent svc = new Intent(c, Rows.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The intent's own URI form becomes its data, so each widget id gives a distinct
            // service intent; intents that differ only in extras would count as the same.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            v.setRemoteAdapter(R.id.widget_list, svc);
            v.setEmptyView(R.id.widget_list, R.id.widget_empty);
            v.setOnClickPendingIntent(R.id.widget_plus, open(c, 1, "new", PendingIntent.FLAG_IMMUTABLE));
            // The title box opens the app plainly, with no widget_action extra.
            v.setOnClickPendingIntent(R.id.widget_title_box, PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // 行点击：模板 + 每行的 fill-in（note_id），模板须可变
            v.setPendingIntentTemplate(R.id.widget_list, open(c, 2, "open", PendingIntent.FLAG_MUTABLE));
            m.updateAppWidget(id, v);
        }
    }

    /**
     * NEW_TASK lets the widget start the activity from outside a task, and CLEAR_TOP brings an
     * existing MainActivity forward instead of stacking another. UPDATE_CURRENT replaces the
     * extras of a PendingIntent already registered under the same code.
     */
    static PendingIntent open(Context c, int code, String action, int flag) {
        Intent i = new Intent(c, MainActivity.class);
        i.putExtra("widget_action", action);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT | flag);
    }

    public static class Rows extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) { return new Factory(getApplicationContext()); }
    }

    static class Factory implements RemoteViewsService.RemoteViewsFactory {
        final Context c;
        List<Store.Note> notes = new ArrayList<>();
        Factory(Context c) { this.c = c; }

        @Override public void onCreate() {}
        @Override public void onDataSetChanged() {
            // A fresh Store is built on each reload, and the list matches the app's home page with
            // no group filter: pinned first, then newest.
            notes = Bridge.home(new Store(c), null);
        }
        @Override public void onDestroy() { notes = new ArrayList<>(); }
        @Override public int getCount() { return notes.size(); }
        @Override public RemoteViews getViewAt(int pos) {
            RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget_row);
            // Positions outside the list give an empty row instead of throwing.
            if (pos < 0 || pos >= notes.size()) return r;
            Store.Note n = notes.get(pos);
            Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(n.updated);
            r.setTextViewText(R.id.row_title, n.title);
            r.setTextViewText(R.id.row_preview, ReminderActivity.preview(n.body).replace('\n', ' '));
            // The row shows the first 16 characters of the timestamp text.
            r.setTextViewText(R.id.row_date, Store.ts(n.updated).substring(0, 16));
            r.setTextViewText(R.id.row_month, (cal.get(Calendar.MONTH) + 1) + "月");
            r.setTextViewText(R.id.row_day, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            r.setViewVisibility(R.id.row_pin, n.pin ? View.VISIBLE : View.GONE);
            Intent fill = new Intent();
            fill.putExtra("widget_action", "open");
            fill.putExtra("note_id", n.id);
            // The fill-in is merged into the template set in onUpdate, adding this row's note id.
            r.setOnClickFillInIntent(R.id.widget_row, fill);
            return r;
        }
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are positions and are declared unstable, so rows are rebound by position after each
         * reload.
         */
        @Override public long getItemId(int pos) { return pos; }
        @Override public boolean hasStableIds() { return false; }
    }
}
