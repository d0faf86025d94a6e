/*
 * Robolectric tests that drive the task-history screens: the timeline opened from the to-do list,
 * the entry editor, the closing-comment dialog and the history log opened from a launcher
 * shortcut. Before each test, seed() fills the database with three finished tasks: 1, 5 and 30
 * days old. Screens are chained by taking the intent an activity started, building the target
 * activity from it, and handing the target's result back with receiveResult. Shared helpers lay
 * out the list to read its rows, tap days in the date picker, read shortcut intents and time real
 * touches.
 */
package gmin.app.weekplan.schoolplan.lt.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.DatePickerAct;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.tdl2.ActToDoList2;
import gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.IndexedButton;

@RunWith(RobolectricTestRunner.class)
public class TaskHistoryTest {
    private Application app;
    private DbHelper db;
    /**
     * Row ids returned by insertHistory, used to check intent extras, edits and deletions.
     */
    private long essay, lab, quiz;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        // Runs before DbHelper is built and before any history rows are inserted.
        new DatabaseInitializer(app).initialize("en");
        db = new DbHelper(app);
        // tasks finished on different days, with closing comments
        essay = finished("Essay", "handed in", 1);
        lab = finished("Lab report", "late by a day", 5);
        quiz = finished("Old quiz", "", 30);
    }

    /**
     * Builds one history row completed daysAgo days before now, keeping the current time of day,
     * and returns the new row id; the column keys come from the same string resources the app
     * uses.
     */
    private long finished(String name, String comment, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_hist_complete_ts), c.getTimeInMillis());
        // The due time is one hour (3600000 ms) before completion.
        v.put(app.getString(R.string.tc_hist_td_due_ts), c.getTimeInMillis() - 3600000L);
        v.put(app.getString(R.string.tc_hist_grp_name), "");
        v.put(app.getString(R.string.tc_hist_item_name), name);
        v.put(app.getString(R.string.tc_hist_item_desc), name + " notes");
        v.put(app.getString(R.string.tc_hist_closing_comment), comment);
        return HistoryStore.insertHistory(v, app, db);
    }

    private static void idle() {
        // Runs everything posted to the main looper, so loads and UI updates finish before views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the list's rows as "name|comment", top to bottom. */
    private static List<String> rows(Activity act) {
        // A fixed 480x2000 measure and layout makes the RecyclerView create its row views; without
        // it getChildCount would return zero, and only rows that fit the 2000 pixel height are
        // read.
        idle();
        RecyclerView rv = act.findViewById(R.id.rows_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Removing "/ " lets assertions compare plain task names.
            out.add(((TextView) row.findViewById(R.id.item_name_tv)).getText().toString().replace("/ ", "")
                    + "|" + ((TextView) row.findViewById(R.id.updt_comment_tv)).getText());
        }
        return out;
    }

    /** Runs the app's DatePickerAct on the intent a screen started and taps the given day. */
    public static Intent pickDate(Intent pickerIntent, Calendar day) {
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pickerIntent).setup().get();
        // Number of months from the picker's starting year and month to the wanted day; for
        // example, a picker at year Y month 0 and a day in month 10 of year Y-1 gives (-1)*12 + 10
        // - 0 = -2, so the left arrow is clicked twice.
        int shift = (day.get(Calendar.YEAR) - pickerIntent.getIntExtra("y", 0)) * 12
                + day.get(Calendar.MONTH) - pickerIntent.getIntExtra("m", 0);
        for (int i = 0; i < Math.abs(shift); i++)
            picker.findViewById(shift < 0 ? R.id.date_arr_left : R.id.date_arr_right).performClick();
        // The day cell is searched only after paging, because the grid holds buttons for the shown
        // month.
        IndexedButton cell = findDay((ViewGroup) picker.getWindow().getDecorView(), day);
        cell.performClick();
        // The intent the picker set as its result, ready to pass to receiveResult.
        return shadowOf(picker).getResultIntent();
    }

    /**
     * Depth-first search of the view tree for an IndexedButton whose gridRow, gridCol and gridSlot
     * equal the year, zero-based month and day of month; returns the first match, or null.
     */
    private static IndexedButton findDay(ViewGroup g, Calendar day) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof IndexedButton && ((IndexedButton) v).gridRow == day.get(Calendar.YEAR)
                    && ((IndexedButton) v).gridCol == day.get(Calendar.MONTH)
                    && ((IndexedButton) v).gridSlot == day.get(Calendar.DAY_OF_MONTH))
                return (IndexedButton) v;
            if (v instanceof ViewGroup) {
                IndexedButton b = findDay((ViewGroup) v, day);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Now, moved back n days with the time of day kept.
     */
    private static Calendar daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        return c;
    }

    @Test
    public void timeline_showsLast20DaysNewestFirst_fromDateNarrows_tapOpensEntry() {
        // to-do list, options menu, History
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActToDoList2 list = Robolectric.buildActivity(ActToDoList2.class).setup().get();
        list.findViewById(R.id.menu_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.act_opt_history).performClick();
        idle();
        // The timeline is started for result, so the test builds it from the captured intent.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        ActTimeLine act = Robolectric.buildActivity(ActTimeLine.class, open).setup().get();
        // Only the 1- and 5-day-old tasks appear, newest first; the 30-day-old quiz falls outside
        // the default period.
        assertEquals(List.of("Essay|handed in", "Lab report|late by a day"), rows(act));

        act.findViewById(R.id.hdr_from_date_btn).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        // A from-date three days back drops the 5-day-old lab report.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, pickDate(pick, daysAgo(3)));
        assertEquals(List.of("Essay|handed in"), rows(act));

        RecyclerView rv = act.findViewById(R.id.rows_recycler_view);
        rv.getChildAt(0).performClick();
        Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ActEditHistoryEntry.class.getName(), edit.getComponent().getClassName());
        // The tapped row passes its history row id as the "id" extra.
        assertEquals(essay, edit.getLongExtra("id", -1));
        // the list reloads when the editor returns
        ActEditHistoryEntry ed = Robolectric.buildActivity(ActEditHistoryEntry.class, edit).setup().get();
        ((EditText) ed.findViewById(R.id.comment_et)).setText("graded A");
        ed.findViewById(R.id.ok_btn).performClick();
        // Forwards the editor's own result code and intent, as the framework would on return.
        shadowOf(act).receiveResult(edit, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
        assertEquals(List.of("Essay|graded A"), rows(act));
    }

    @Test
    public void editEntry_changesCommentAndDate_deleteAfterConfirm() {
        // The editor reads the lab report row, so its stored comment fills the field.
        Intent in = new Intent(app, ActEditHistoryEntry.class).putExtra("id", lab);
        ActivityController<ActEditHistoryEntry> c = Robolectric.buildActivity(ActEditHistoryEntry.class, in).setup();
        ActEditHistoryEntry act = c.get();
        idle();
        EditText comment = act.findViewById(R.id.comment_et);
        assertEquals("late by a day", comment.getText().toString());
        comment.setText("late, but accepted");
        act.findViewById(R.id.hdr_label).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        // the picker covers the screen; the typed comment stays when it comes back
        c.pause().stop();
        Intent picked = pickDate(pick, daysAgo(2));
        c.restart().start();
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, picked);
        c.resume();
        act.findViewById(R.id.ok_btn).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        ContentValues v = HistoryStore.getHistoryValues(lab, app, db);
        assertEquals("late, but accepted", v.getAsString(app.getString(R.string.tc_hist_closing_comment)));
        Calendar done = Calendar.getInstance();
        done.setTimeInMillis(v.getAsLong(app.getString(R.string.tc_hist_complete_ts)));
        // Only the day of year is compared, so the stored time of day is not checked.
        assertEquals(daysAgo(2).get(Calendar.DAY_OF_YEAR), done.get(Calendar.DAY_OF_YEAR));

        // A fresh editor for the same row; deleting asks for confirmation, and the row is gone
        // only after the dialog's ok button.
        act = Robolectric.buildActivity(ActEditHistoryEntry.class, in).setup().get();
        act.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(HistoryStore.getHistoryValues(lab, app, db));
        assertTrue(act.isFinishing());
    }

    @Test
    public void closingComment_typedTextSurvivesLeavingTheApp() {
        // The dialog is opened with the lab report id and loads that row's closing comment.
        Intent in = new Intent(app, DlgAddHistClosingComment.class).putExtra("id", lab);
        ActivityController<DlgAddHistClosingComment> c = Robolectric.buildActivity(DlgAddHistClosingComment.class, in).setup();
        EditText comment = c.get().findViewById(R.id.comment_et);
        assertEquals("late by a day", comment.getText().toString());
        comment.setText("late, but accepted");
        // A full leave-and-return cycle without recreating the activity; the typed text must still
        // be what ok saves.
        c.pause().stop().restart().start().resume();
        c.get().findViewById(R.id.ok_btn).performClick();
        assertEquals("late, but accepted", HistoryStore.getHistoryValues(lab, app, db)
                .getAsString(app.getString(R.string.tc_hist_closing_comment)));
    }

    @Test
    public void timeline_pickedToDate_keepsTheLastMinutesOfThatDay() {
        // Two days ago at 23:58, near the end of that day.
        Calendar late = daysAgo(2);
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 58);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_hist_complete_ts), late.getTimeInMillis());
        ActTimeLine act = Robolectric.buildActivity(ActTimeLine.class).setup().get();
        // The completion time is changed after the screen has loaded, so the change shows only
        // after the reload that the picked date triggers.
        HistoryStore.updateHistory(essay, v, act, db);
        act.findViewById(R.id.hdr_to_date_btn).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, pickDate(pick, daysAgo(2)));
        // Picking that same day as the to-date must still include the 23:58 entry, so the upper
        // bound reaches past the start of the chosen day.
        assertEquals(List.of("Essay|handed in", "Lab report|late by a day"), rows(act));
    }

    /** The launcher's static shortcut for a class, built from res/xml/shortcuts as the launcher does. */
    public static Intent shortcutIntent(Application app, String targetClass) throws Exception {
        // Walks the XML events of the shortcuts resource and parses each intent element with
        // Intent.parseIntent; returns the first whose component class matches, or null when none
        // does.
        XmlResourceParser p = app.getResources().getXml(R.xml.shortcuts);
        for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            if (t == XmlPullParser.START_TAG && p.getName().equals("intent")) {
                Intent i = Intent.parseIntent(app.getResources(), p, Xml.asAttributeSet(p));
                if (i.getComponent().getClassName().equals(targetClass)) return i;
            }
        }
        return null;
    }

    /** A finger on the row for holdMs (the row times the press with the wall clock). */
    private static void touch(View row, long holdMs) throws InterruptedException {
        // Both events share the down time t; the up event is stamped t + holdMs, and the thread
        // really sleeps so the row's own clock sees the hold.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(holdMs);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void historyLog_fromShortcut_periodSearchFooterAndSelectDelete() throws Exception {
        Intent sc = shortcutIntent(app, ActHistoryLog.class.getName());
        ActHistoryLog act = Robolectric.buildActivity(ActHistoryLog.class, sc).setup().get();
        // default period: 7 days
        assertEquals(List.of("Essay|handed in", "Lab report|late by a day"), rows(act));

        act.findViewById(R.id.menu_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.limit_all).performClick();
        // The show-all option adds the 30-day-old quiz and stores the chosen length in the app's
        // shared preferences, where the test expects 6.
        assertEquals(3, rows(act).size());
        assertEquals(6, act.getSharedPreferences(act.getPackageName(), 0)
                .getInt(act.getString(R.string.appShPref_viewHistoryLogLen), -1));

        EditText search = act.findViewById(R.id.search_etv);
        search.setText("L");
        // A single "L" still leaves all three rows, while "La" narrows the list to the lab report.
        assertEquals(3, rows(act).size());
        search.setText("La");
        assertEquals(List.of("Lab report|late by a day"), rows(act));
        search.setText("");

        RecyclerView rv = act.findViewById(R.id.rows_recycler_view);
        // Lays the list out again after the search is cleared, so the child views exist before
        // they are touched.
        rows(act);
        // A 10 ms touch selects the top row and fills the footer with its title and closing
        // comment.
        touch(rv.getChildAt(0), 10);
        assertEquals(View.VISIBLE, act.findViewById(R.id.fotter_infobar).getVisibility());
        assertEquals("Essay", ((TextView) act.findViewById(R.id.fotter_hist_td_title_tv)).getText().toString());
        assertEquals("handed in", ((TextView) act.findViewById(R.id.fotter_closing_comment_tv)).getText().toString());
        act.findViewById(R.id.fotter_edit_btn).performClick();
        Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(essay, edit.getLongExtra("id", -1));

        // A 900 ms hold on the third row, the old quiz, makes the top-right button clickable;
        // after confirming, the quiz row is deleted and the list shows the other two.
        touch(rv.getChildAt(2), 900);
        assertTrue(act.findViewById(R.id.top_right_btn).isClickable());
        act.findViewById(R.id.top_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(HistoryStore.getHistoryValues(quiz, app, db));
        assertEquals(List.of("Essay|handed in", "Lab report|late by a day"), rows(act));
    }
}
