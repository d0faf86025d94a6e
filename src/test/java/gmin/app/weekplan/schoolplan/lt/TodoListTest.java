/*
 * Robolectric tests for the to-do lists, the task editor, the list order screen, and the history
 * kept when a task is done. Before every test, seed fills the database, makes AsyncTask bodies run
 * inline, and adds three dated tasks: overdue, due today, and three days ahead. Helpers lay out
 * the RecyclerView so its rows exist and can be read. Further helpers drive the popup menus and
 * the date and time pickers, and check the alarms that were set. Several tests run a list and an
 * editor side by side through ActivityControllers; pause then resume makes the list reload from
 * the database.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryItem;
import gmin.app.weekplan.schoolplan.lt.history.DlgAddHistClosingComment;
import gmin.app.weekplan.schoolplan.lt.history.TaskHistoryTest;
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
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.ScheduleEntry;
import schedule.ui.ThemeUtil;
import schedule.ui.TodoDao;

@RunWith(RobolectricTestRunner.class)
public class TodoListTest {
    /**
     * Shared by the tests; recreated in seed before each test.
     */
    private Application app;
    private DbHelper db;
    /**
     * Row ids of the three seeded dated tasks, compared with the ids the screens pass around.
     */
    private long bills, milk, trip;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(app).initialize("en");
        db = new DbHelper(app);
        // the lists load on an AsyncTask; run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bills is due yesterday at 12:00, milk today at 23:00 and trip in three days at 10:00.
        // All three start at list position 0.
        bills = task("Pay bills", -1, 12);
        milk = task("Buy milk", 0, 23);
        trip = task("Trip", 3, 10);
    }

    private long task(String name, int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        // Only the hour and minute are set, so the seconds and milliseconds of the current time
        // stay in the due timestamp.
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_td_name), name);
        v.put(app.getString(R.string.tc_td_desc), name + " soon");
        v.put(app.getString(R.string.tc_td_due_ts), c.getTimeInMillis());
        v.put(app.getString(R.string.tc_td_list_pos), 0);
        return TodoDao.insert(v, app, db);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The laid-out rows of the RecyclerView list. */
    private static List<View> rowViews(Activity act) {
        idle();
        RecyclerView rv = act.findViewById(R.id.rows_recycler_view);
        // An unattached RecyclerView creates no rows until it is measured and laid out. A 480x4000
        // px box makes rows for everything that fits; rows below 4000 px are not counted.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    private static List<String> titles(Activity act) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(act))
            out.add(((TextView) row.findViewById(R.id.title_tv)).getText().toString().trim());
        return out;
    }

    private static View row(Activity act, String title) {
        for (View row : rowViews(act))
            if (((TextView) row.findViewById(R.id.title_tv)).getText().toString().trim().equals(title)) return row;
        // Returns null when no row has that title, so callers that chain findViewById on the
        // result fail with a NullPointerException.
        return null;
    }

    /** Opens the options menu and picks an entry, then an entry of the submenu it opens (if any). */
    private void menu(Activity act, int item, int subItem) {
        act.findViewById(R.id.menu_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle();
        // A subItem of 0 means the first entry acts directly and opens no submenu.
        if (subItem != 0) {
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(subItem).performClick();
            idle();
        }
    }

    private static int iconRes(Activity act, int id) {
        // The check uses the resource id the header icon's drawable was created from, so it
        // compares with R.drawable ids and not with pixels.
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void todoList_undatedFirstThenByDue_menusChangeRowsAndIconsAndAreKept() {
        ActToDoList2 act = Robolectric.buildActivity(ActToDoList2.class).setup().get();
        List<String> t = titles(act);
        // The first four rows are the seeded tasks Task_1 to Task_4, and the dated tasks follow in
        // order of due time.
        assertEquals(List.of("Task_1", "Task_2", "Task_3", "Task_4"), t.subList(0, 4));
        assertTrue(t.indexOf("Pay bills") < t.indexOf("Buy milk") && t.indexOf("Buy milk") < t.indexOf("Trip"));
        TextView overdue = row(act, "Pay bills").findViewById(R.id.dys_tv);
        // The day counter is the signed difference in days from today: "-1", "0" and "+3" for the
        // three seeded tasks. The overdue count uses the theme color textColor_d1.
        assertEquals("-1", overdue.getText().toString());
        assertEquals(ThemeUtil.resolveColor(act, R.attr.textColor_d1), overdue.getCurrentTextColor());
        assertEquals("0", ((TextView) row(act, "Buy milk").findViewById(R.id.dys_tv)).getText().toString());
        assertEquals("+3", ((TextView) row(act, "Trip").findViewById(R.id.dys_tv)).getText().toString());

        // a tap opens the row's details, whose edit icon opens the editor
        row(act, "Trip").findViewById(R.id.row_hdr_ll).performClick();
        View details = row(act, "Trip").findViewById(R.id.item_details_container_ll);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Trip soon", ((TextView) details.findViewById(R.id.row2_descr_tv)).getText().toString());
        details.findViewById(R.id.row_edit_ico).performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        // The editor is opened for the tapped row, whose id arrives in the "id" extra.
        assertEquals(trip, edit.getLongExtra("id", -1));

        menu(act, R.id.what2show_btn, R.id.what_open_only);
        assertFalse(titles(act).contains("Task_7")); // the seeded done task
        assertEquals(R.drawable.ic_tdl_notdoneonly, iconRes(act, R.id.hdr_ico_viewdone));

        menu(act, R.id.listLength_btn, R.id.limit_today);
        t = titles(act);
        assertTrue(t.contains("Buy milk") && t.contains("Task_1"));
        assertFalse(t.contains("Trip") || t.contains("Pay bills"));
        assertEquals(R.drawable.ic_listlen_0d, iconRes(act, R.id.hdr_ico_limit));

        // both choices are kept in prefs "tdp": the next start shows open tasks of today
        assertEquals(1, app.getSharedPreferences("tdp", Context.MODE_PRIVATE).getInt("lm", -1));
        ActToDoList2 again = Robolectric.buildActivity(ActToDoList2.class).setup().get();
        assertEquals(t, titles(again));
        assertEquals(R.drawable.ic_tdl_notdoneonly, iconRes(again, R.id.hdr_ico_viewdone));
        assertEquals(R.drawable.ic_listlen_0d, iconRes(again, R.id.hdr_ico_limit));

        // a longer list from the menu reaches the adapter: every row is drawn
        menu(again, R.id.listLength_btn, R.id.limit_all);
        t = titles(again);
        // With every length allowed, the row count must equal everything that queryDueBetween
        // returns over the whole range, and no row may be left with an empty title.
        assertEquals(TodoDao.queryDueBetween(app, db, -1, Long.MAX_VALUE, true).size(), t.size());
        assertFalse(t.contains(""));
        assertTrue(t.contains("Trip") && t.contains("Pay bills"));
    }

    @Test
    public void todoList_todayLimit_taskAtMidnightTomorrowLeftOut_noEmptyRow() {
        long night = task("Night bus", 1, 0);
        ContentValues v = new ContentValues();
        // Dividing by 60000 and multiplying back drops the seconds and milliseconds that task
        // kept. For example, 00:00:37.250 tomorrow becomes 00:00:00.000, exactly midnight.
        v.put(app.getString(R.string.tc_td_due_ts), TodoDao.readValues(night, app, db).getAsLong(app.getString(R.string.tc_td_due_ts)) / 60000 * 60000);
        TodoDao.updateById(night, v, app, db);
        ActToDoList2 act = Robolectric.buildActivity(ActToDoList2.class).setup().get();
        menu(act, R.id.listLength_btn, R.id.limit_today);
        List<String> t = titles(act);
        assertTrue(t.contains("Buy milk"));
        // A task due exactly at midnight tomorrow belongs to tomorrow, so the today limit leaves
        // it out without leaving an empty row in its place.
        assertFalse(t.contains("Night bus") || t.contains(""));
    }

    @Test
    public void markDone_storesDoneAndHistoryWithClosingComment_untickReopens() {
        ActToDoList2 act = Robolectric.buildActivity(ActToDoList2.class).setup().get();
        // Ticking marks the task done and writes a history entry at once, before the
        // closing-comment dialog is started with that entry's id.
        row(act, "Buy milk").findViewById(R.id.row_cb).performClick();
        assertEquals(1, (int) TodoDao.readValues(milk, app, db).getAsInteger(app.getString(R.string.tc_td_isdone)));
        Intent dlg = shadowOf(act).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), dlg.getComponent().getClassName());
        long histId = dlg.getLongExtra("id", -1);
        assertEquals("Buy milk", HistoryStore.getHistoryValues(histId, app, db).getAsString(app.getString(R.string.tc_hist_item_name)));

        DlgAddHistClosingComment c = Robolectric.buildActivity(DlgAddHistClosingComment.class, dlg).setup().get();
        assertEquals("Buy milk", ((TextView) c.findViewById(R.id.entry_title_tv)).getText().toString());
        ((EditText) c.findViewById(R.id.comment_et)).setText("bought 2 litres");
        c.findViewById(R.id.ok_btn).performClick();
        assertTrue(c.isFinishing());
        // OK stores the typed comment on the same history entry the tick created.
        assertEquals("bought 2 litres", HistoryStore.getHistoryValues(histId, app, db)
                .getAsString(app.getString(R.string.tc_hist_closing_comment)));
        // the finished task is on the timeline
        ActTimeLine tl = Robolectric.buildActivity(ActTimeLine.class).setup().get();
        idle();
        RecyclerView rv = tl.findViewById(R.id.rows_recycler_view);
        // The timeline counts one item, the entry this test just closed.
        assertEquals(1, rv.getAdapter().getItemCount());

        // The row is looked up again, because the list may have rebound its views since the tick.
        CheckBox cb = row(act, "Buy milk").findViewById(R.id.row_cb);
        assertTrue(cb.isChecked());
        // Unticking stores the task as open again.
        cb.performClick();
        assertEquals(0, (int) TodoDao.readValues(milk, app, db).getAsInteger(app.getString(R.string.tc_td_isdone)));
    }

    private static Calendar inDays(int n) {
        // The current time shifted by n days; tests compare only the day of year, so the time of
        // day does not matter.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return c;
    }

    private static ScheduleEntry byName(List<ScheduleEntry> all, String name, Context ctx) {
        for (ScheduleEntry e : all)
            if (name.equals(e.getValues().getAsString(ctx.getString(R.string.tc_td_name)))) return e;
        return null;
    }

    private boolean armed(long at) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (a.getTriggerAtMs() == at) return true;
        return false;
    }

    private Intent pickTime(Intent pickerIntent, int hour) {
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, pickerIntent).setup().get();
        LinearLayout hours = picker.findViewById(R.id.hr_ll);
        // Clicks the hour cell whose value equals hour; if no cell matches, OK returns whatever
        // hour the picker started with.
        for (int i = 0; i < hours.getChildCount(); i++)
            if (hours.getChildAt(i) instanceof TimePickerDlgAct.TimeCellButton
                    && ((TimePickerDlgAct.TimeCellButton) hours.getChildAt(i)).getValue() == hour)
                hours.getChildAt(i).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        // The picker's result intent is fed back to the editor as though the picker had returned
        // it.
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void editor_createsEditsAndDeletesTask_listFollows() {
        ActivityController<ActToDoList2> lc = Robolectric.buildActivity(ActToDoList2.class).setup();
        ActToDoList2 list = lc.get();
        list.findViewById(R.id.create_btn).performClick();
        Intent in = shadowOf(list).getNextStartedActivity();
        ActEditToDoEntry ed = Robolectric.buildActivity(ActEditToDoEntry.class, in).setup().get();
        idle();
        // Delete is hidden when the editor opens without an id, that is, for a new task.
        assertEquals(View.GONE, ed.findViewById(R.id.delete_btn).getVisibility());
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Dentist");
        ((EditText) ed.findViewById(R.id.descr_etv)).setText("bring card");
        ed.findViewById(R.id.due_cb).performClick();
        ed.findViewById(R.id.date_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, TaskHistoryTest.pickDate(pick, inDays(2)));
        ed.findViewById(R.id.time_btn).performClick();
        pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, pickTime(pick, 9));
        // a reminder tomorrow
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ed.findViewById(R.id.rmd_cb).performClick();
        ed.findViewById(R.id.rmd_date_btn).performClick();
        pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, TaskHistoryTest.pickDate(pick, inDays(1)));
        ed.findViewById(R.id.ok_btn).performClick();
        assertTrue(ed.isFinishing());

        ScheduleEntry saved = byName(TodoDao.queryByMode(-1, Long.MAX_VALUE, app, db, 0), "Dentist", app);
        assertNotNull(saved);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(saved.getValues().getAsLong(app.getString(R.string.tc_td_due_ts)));
        // The due day comes from the date picker and the hour from the time picker.
        assertEquals(inDays(2).get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        long remind = saved.getValues().getAsLong(app.getString(R.string.tc_td_rmd_ts));
        // Saving set an alarm at exactly the stored reminder time.
        assertTrue(armed(remind));
        // Pause then resume makes the list reload, so the new task appears with its day counter.
        lc.pause().resume();
        assertEquals("+2", ((TextView) row(list, "Dentist").findViewById(R.id.dys_tv)).getText().toString());

        // edit it
        Intent editIn = new Intent(app, ActEditToDoEntry.class).putExtra("id", saved.getRowId());
        ed = Robolectric.buildActivity(ActEditToDoEntry.class, editIn).setup().get();
        idle();
        assertEquals("Dentist", ((EditText) ed.findViewById(R.id.title_etv)).getText().toString());
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Dentist at 9");
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals("Dentist at 9", TodoDao.readValues(saved.getRowId(), app, db).getAsString(app.getString(R.string.tc_td_name)));

        // and delete it after confirming
        ed = Robolectric.buildActivity(ActEditToDoEntry.class, editIn).setup().get();
        idle();
        ed.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(ed.isFinishing());
        // readValues returns empty values once the row is gone.
        assertEquals(0, TodoDao.readValues(saved.getRowId(), app, db).size());
        lc.pause().resume();
        assertFalse(titles(list).contains("Dentist at 9"));
    }

    /** Leaves the editor for a picker and comes back with its result, as a device does. */
    private static void returnFromPicker(ActivityController<ActEditToDoEntry> c, Intent pick, Intent result) {
        // Goes through the stop and restart a real trip to another activity causes, so the editor
        // has to keep its typed state across it.
        c.pause().stop().restart();
        shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, result);
        c.resume();
        idle();
    }

    @Test
    public void editor_typedTitleKeptOverDatePicker() {
        ActivityController<ActEditToDoEntry> c = Robolectric.buildActivity(ActEditToDoEntry.class,
                new Intent(app, ActEditToDoEntry.class).putExtra("id", trip)).setup();
        ActEditToDoEntry ed = c.get();
        idle();
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Trip to the lake");
        ed.findViewById(R.id.date_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        // The picked date has to be saved without losing the title typed before the picker opened.
        returnFromPicker(c, pick, TaskHistoryTest.pickDate(pick, inDays(5)));
        ed.findViewById(R.id.ok_btn).performClick();
        ContentValues saved = TodoDao.readValues(trip, app, db);
        assertEquals("Trip to the lake", saved.getAsString(app.getString(R.string.tc_td_name)));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(saved.getAsLong(app.getString(R.string.tc_td_due_ts)));
        assertEquals(inDays(5).get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void editor_newReminderWithoutDue_tickKeptOverPicker_saved() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ActEditToDoEntry> c = Robolectric.buildActivity(ActEditToDoEntry.class).setup();
        ActEditToDoEntry ed = c.get();
        idle();
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Water plants");
        ed.findViewById(R.id.rmd_cb).performClick();
        ed.findViewById(R.id.rmd_date_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        returnFromPicker(c, pick, TaskHistoryTest.pickDate(pick, inDays(1)));
        assertTrue(((CheckBox) ed.findViewById(R.id.rmd_cb)).isChecked());
        ed.findViewById(R.id.ok_btn).performClick();
        assertTrue(ed.isFinishing());
        ScheduleEntry saved = byName(TodoDao.queryByMode(-1, Long.MAX_VALUE, app, db, 0), "Water plants", app);
        // A due timestamp of -1 marks a task with no due time; the reminder is still saved and its
        // alarm set.
        assertEquals(-1L, (long) saved.getValues().getAsLong(app.getString(R.string.tc_td_due_ts)));
        assertTrue(armed(saved.getValues().getAsLong(app.getString(R.string.tc_td_rmd_ts))));
    }

    private static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not showing, so a missing message shows up as an
        // assertion failure.
        return d.isShowing() ? ((TextView) d.findViewById(R.id.alert_text1)).getText().toString() : null;
    }

    @Test
    public void editorChecks_emptyTitle_reminderPastOrAfterDue_saveNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int before = TodoDao.queryByMode(-1, Long.MAX_VALUE, app, db, 0).size();
        ActEditToDoEntry ed = Robolectric.buildActivity(ActEditToDoEntry.class).setup().get();
        idle();
        ed.findViewById(R.id.ok_btn).performClick();
        // The empty-title message is the Title label with its ":" turned into " !"; nothing is
        // saved.
        assertEquals(app.getString(R.string.text_Title).replace(":", " !"), shownMessage());

        ((EditText) ed.findViewById(R.id.title_etv)).setText("Call grandma");
        ed.findViewById(R.id.due_cb).performClick();
        ed.findViewById(R.id.date_btn).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, TaskHistoryTest.pickDate(pick, inDays(2)));
        // a fresh reminder starts at now, rounded down: already past
        ed.findViewById(R.id.rmd_cb).performClick();
        ed.findViewById(R.id.ok_btn).performClick();
        // The same Remind message is used both for a reminder in the past and for one after the
        // due time.
        assertEquals(app.getString(R.string.text_Remind).replace(":", " !"), shownMessage());
        // a reminder after the due time
        ed.findViewById(R.id.rmd_date_btn).performClick();
        pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        // The reminder is placed five days ahead while the due time is two days ahead, so the
        // reminder comes after the due time.
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, TaskHistoryTest.pickDate(pick, inDays(5)));
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals(app.getString(R.string.text_Remind).replace(":", " !"), shownMessage());
        assertFalse(ed.isFinishing());
        // The number of tasks is unchanged, which proves that none of the three failed saves wrote
        // a row.
        assertEquals(before, TodoDao.queryByMode(-1, Long.MAX_VALUE, app, db, 0).size());
    }

    private static DragEvent drag(int action) {
        // Each drag event carries a plain-text clip labeled "TDR" on both the description and the
        // data.
        return DragEventBuilder.newBuilder().setAction(action)
                .setClipDescription(new ClipDescription("TDR", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}))
                .setClipData(ClipData.newPlainText("TDR", "TDR")).build();
    }

    @Test
    public void taskOrder_dragUndatedTaskToTop_okStoresAndListShowsIt() {
        ActivityController<ActToDoList2> lc = Robolectric.buildActivity(ActToDoList2.class).setup();
        ActToDoList2 list = lc.get();
        menu(list, R.id.todoOrder_btn, 0);
        Intent in = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ActSetTodoListOrder.class.getName(), in.getComponent().getClassName());
        ActSetTodoListOrder order = Robolectric.buildActivity(ActSetTodoListOrder.class, in).setup().get();
        LinearLayout items = order.findViewById(R.id.items_list_ll);
        // The order screen lists only the four undated seeded tasks.
        assertEquals(4, items.getChildCount());
        View from = ((ViewGroup) items.getChildAt(3)).getChildAt(0);
        View to = ((ViewGroup) items.getChildAt(0)).getChildAt(0);
        assertEquals("Task_4", ((TextView) from).getText().toString());

        // long-press Task_4 and drag it over the rows up to the first one
        from.performLongClick();
        // Every row gets DRAG_STARTED, as the framework would send it, before the drop target sees
        // ENTERED and DROP.
        for (int i = 0; i < 4; i++)
            ((ViewGroup) items.getChildAt(i)).getChildAt(0).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
        from.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED));
        from.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_EXITED));
        to.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED));
        to.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
        idle();
        assertEquals("Task_4", ((TextView) ((ViewGroup) items.getChildAt(0)).getChildAt(0)).getText().toString());

        order.findViewById(R.id.ok_btn).performClick();
        // OK returns RESULT_OK, and once the list resumes it shows the new order.
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        lc.pause().resume();
        assertEquals(List.of("Task_4", "Task_1", "Task_2", "Task_3"), titles(list).subList(0, 4));
    }

    @Test
    public void classicList_fromShortcut_twoColumns_tickLogsAndAsksToDelete() throws Exception {
        Intent sc = TaskHistoryTest.shortcutIntent(app, ActToDoList.class.getName());
        // The shortcut intent carries "scs" set to 1, which is the flag this launch path sets.
        assertEquals(1, sc.getIntExtra("scs", 0));
        ActToDoList act = Robolectric.buildActivity(ActToDoList.class, sc).setup().get();
        idle();
        LinearLayout boxes = act.findViewById(R.id.cb_rows_ll);
        LinearLayout texts = act.findViewById(R.id.text_rows_ll);
        int n = TodoDao.queryByMode(-1, Long.MAX_VALUE, app, db, 0).size();
        // The classic list keeps two parallel columns, one of checkboxes and one of texts, with
        // one row per task in each, so row i of one column matches row i of the other.
        assertEquals(n, boxes.getChildCount());
        assertEquals(n, texts.getChildCount());

        // today's task carries the pulse marker on its day counter
        int milkRow = -1;
        for (int i = 0; i < n; i++) {
            ViewGroup r = (ViewGroup) texts.getChildAt(i);
            for (int j = 0; j < r.getChildCount(); j++)
                if (r.getChildAt(j) instanceof TextView && "Buy milk".equals(((TextView) r.getChildAt(j)).getText().toString()))
                    milkRow = i;
        }
        ViewGroup milkText = (ViewGroup) texts.getChildAt(milkRow);
        // The row of the task due today carries "td0" as the content description of its first
        // view.
        assertEquals("td0", String.valueOf(milkText.getChildAt(0).getContentDescription()));

        ((ViewGroup) boxes.getChildAt(milkRow)).getChildAt(0).performClick();
        Intent dlg = shadowOf(act).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), dlg.getComponent().getClassName());
        ArrayList<HistoryItem> logged = HistoryStore.getHistoryItemsInRange(app, db, 0, Long.MAX_VALUE);
        // The tick wrote exactly one history item, and the dialog was started with that item's id.
        assertEquals(1, logged.size());
        assertEquals(logged.get(0).id, dlg.getLongExtra("id", -1));

        // The confirmation dialog's OK deletes the task, and its row is removed from both columns.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(0, TodoDao.readValues(milk, app, db).size());
        assertEquals(n - 1, texts.getChildCount());
    }
}
