/*
 * Robolectric tests that drive the week-grid screen the way a user would and check what it shows
 * and stores. The shared helpers run in a fixed order: launch grants the install-time permissions,
 * builds MainActivity and calls waitLoaded. waitLoaded polls the activity's loadDataTask until the
 * background load has finished and its results have reached the main looper. menu opens the popup
 * and clicks one entry, and name reads a cell's record back from the database. ReportTest imports
 * launch and menu, so their behaviour is shared beyond this class.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleCellView;
import schedule.ui.ScheduleDao;
import schedule.ui.TimeFormatUtil;
import schedule.ui.VolumeProfileStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1. For
     * example, Wednesday is 4, which gives index 3 and text_weekday_Wed.
     */
    static final int[] WEEKDAYS = {R.string.text_weekday_Sun, R.string.text_weekday_Mon, R.string.text_weekday_Tue,
            R.string.text_weekday_Wed, R.string.text_weekday_Thu, R.string.text_weekday_Fri, R.string.text_weekday_Sat};

    /** Launches MainActivity with the install-time permissions granted and waits for the grid. */
    static MainActivity launch() throws Exception {
        // These grants must come before buildActivity. Without them, setup asks for permissions
        // instead of loading the grid, as the denied-launch test at the end of this class shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        // setup() takes the activity through create, start and resume, which starts the background
        // load that waitLoaded then waits for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(activity);
        return activity;
    }

    static void waitLoaded(MainActivity activity) throws Exception {
        // Allows at most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper
        // so work posted from the background thread runs. On timeout the loop just ends, and the
        // caller's assertions fail instead.
        for (int i = 0; i < 500 && activity.loadDataTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Advances the paused looper clock by 100 ms so that work posted with a delay after the
        // task finished also runs before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the main menu and clicks one of its entries. */
    static Button menu(Activity activity, int entryId, boolean click) {
        // The menu icon shows a popup window; the entry is then looked up by id in the
        // application's most recent popup.
        activity.findViewById(R.id.menu_iv).performClick();
        Button entry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entryId);
        // With click false the entry is only returned, and the popup stays open.
        if (click) entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /**
     * A cell's getDbID is the row id of its record, so the name is read from the database rather
     * than from the drawn label; each call opens a new DbHelper.
     */
    static String name(View cell) {
        Application app = RuntimeEnvironment.getApplication();
        return ScheduleDao.loadValues(((ScheduleCellView) cell).getDbID(), app, new DbHelper(app))
                .getAsString(app.getString(R.string.tc_sch_name));
    }

    @Test
    public void freshInstall_showsSeededWeekFromToday() throws Exception {
        MainActivity activity = launch();

        ViewGroup days = activity.findViewById(R.id.date_buttons_ll);
        ViewGroup times = activity.findViewById(R.id.empl_left_bar_ll);
        ViewGroup rows = activity.findViewById(R.id.schedule_rows_tl);
        // The seeded data fills seven day columns and eight time rows; the time bar runs from 8:00
        // at index 0 to 15:00 at index 7.
        assertEquals(7, days.getChildCount());
        assertEquals(8, rows.getChildCount());
        assertEquals(TimeFormatUtil.formatTimeCode(activity, TimeFormatUtil.toTimeCode(8, 0)),
                ((TextView) times.getChildAt(0)).getText().toString());
        assertEquals(TimeFormatUtil.formatTimeCode(activity, TimeFormatUtil.toTimeCode(15, 0)),
                ((TextView) times.getChildAt(7)).getText().toString());
        // 8:00 holds Math on Monday, Wednesday, Thursday and Friday, in the columns from today
        Calendar day = Calendar.getInstance();
        ViewGroup firstRow = (ViewGroup) rows.getChildAt(0);
        for (int col = 0; col < 7; col++) {
            // The columns start at today, so the expected weekday comes from a calendar that moves
            // one day per column.
            int dow = day.get(Calendar.DAY_OF_WEEK);
            assertEquals(activity.getString(WEEKDAYS[dow - 1]),
                    ((TextView) ((ViewGroup) days.getChildAt(col)).getChildAt(0)).getText().toString());
            // Because && binds tighter than ||, this reads as Monday, or Wednesday through Friday;
            // the empty slots in the row are views of some other class than ScheduleCellView.
            boolean math = dow == Calendar.MONDAY || dow >= Calendar.WEDNESDAY && dow <= Calendar.FRIDAY;
            assertEquals(math, firstRow.getChildAt(col) instanceof ScheduleCellView);
            if (math) assertEquals("Math", name(firstRow.getChildAt(col)));
            day.add(Calendar.DATE, 1);
        }
    }

    /**
     * Two 16:00 Tuesday records that differ only in their group: one points to a profile id that
     * does not exist, and the other to the first kind-0 profile.
     */
    @Test
    public void recordWithMissingGroup_addsNoSecondRowForTheTimeBefore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the database before launch, so getProfilesByKind has a profile to return.
        new DatabaseInitializer(app).initialize("en");
        DbHelper db = new DbHelper(app);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(16, 0));
        cv.put(app.getString(R.string.tc_sch_tue), 1);
        cv.put(app.getString(R.string.tc_sch_is4audiovol), 0);
        cv.put(app.getString(R.string.tc_sch_profile_id), 999L); // no such group
        ScheduleDao.insert(cv, app, db);
        // cv is reused, so the second insert carries the same time and day flags, with only the
        // profile id replaced.
        cv.put(app.getString(R.string.tc_sch_profile_id), VolumeProfileStore.getProfilesByKind(0, app, db).get(0).getRowId());
        ScheduleDao.insert(cv, app, db);

        MainActivity activity = launch();
        ViewGroup times = activity.findViewById(R.id.empl_left_bar_ll);
        // Nine rows are the eight seeded times plus 16:00. The checks that follow confirm that
        // 15:00 is still at index 7 and 16:00 is at index 8, so the record with the missing group
        // did not add a row of its own.
        assertEquals(9, times.getChildCount());
        assertEquals(TimeFormatUtil.formatTimeCode(activity, TimeFormatUtil.toTimeCode(15, 0)),
                ((TextView) times.getChildAt(7)).getText().toString());
        assertEquals(TimeFormatUtil.formatTimeCode(activity, TimeFormatUtil.toTimeCode(16, 0)),
                ((TextView) times.getChildAt(8)).getText().toString());
    }

    @Test
    public void destroyedDuringLoadDelay_buildsNoGrid() throws Exception {
        // The load starts only once the screen is up, so the destroy falls inside its delay.
        ArrayList<Runnable> loads = new ArrayList<>();
        // Queued AsyncTask work is collected in loads instead of being run, so the test decides
        // when the load runs and on which thread.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // loads.get(0) throws if setup queued no load; the test depends on the screen starting
        // exactly one load during setup.
        Thread load = new Thread(loads.get(0));
        load.start();
        MainActivity activity = controller.pause().stop().destroy().get();
        // join makes sure the load body has ended before idle delivers whatever it posted to the
        // destroyed activity.
        load.join();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty schedule table shows that the posted result built no rows after destroy.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.schedule_rows_tl)).getChildCount());
    }

    @Test
    public void narrowCellWithBell_drawsItsNameCutToNothing() {
        // There is no assertion: the test passes as long as draw completes on a 200x40 bitmap
        // without throwing.
        ScheduleCellView cell = new ScheduleCellView(RuntimeEnvironment.getApplication(), 1, 10, 40,
                0xff3366cc, 0xff3366cc, 0, "Chemistry", true, 0);
        cell.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void gridScroll_movesDayHeaderAndTimeBar() throws Exception {
        MainActivity activity = launch();

        // Only the grid's own scrollers are moved; the header and time-bar offsets checked below
        // must follow by the same pixel amounts, 120 across and 90 down.
        activity.findViewById(R.id.reservation_rows_hscroll).scrollTo(120, 0);
        activity.findViewById(R.id.reservation_rows_vscroll).scrollTo(0, 90);

        assertEquals(120, activity.findViewById(R.id.date_buttons_hscroll).getScrollX());
        assertEquals(90, activity.findViewById(R.id.srvcs_vscroll).getScrollY());
    }

    @Test
    public void menuViewSwitch_takesTurnsBetweenCalendarAndVolumeItems() throws Exception {
        MainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        DbHelper db = new DbHelper(app);
        ContentValues cv = new ContentValues();
        // A kind-1 profile with is4audiovol set to 1 makes this a volume item at 7:30, which only
        // the volume view should list.
        cv.put(app.getString(R.string.tc_sch_profile_id), VolumeProfileStore.getProfilesByKind(1, app, db).get(0).getRowId());
        cv.put(app.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(7, 30));
        cv.put(app.getString(R.string.tc_sch_is4audiovol), 1);
        long volumeItem = ScheduleDao.insert(cv, app, db);

        // After the click, the entry's label names the view that is now shown. The switch reloads
        // in the background, which is why waitLoaded is called again.
        assertEquals("Volume", menu(activity, R.id.app_opt_datatype, true).getText().toString());
        waitLoaded(activity);
        ViewGroup rows = activity.findViewById(R.id.schedule_rows_tl);
        assertEquals("Audio volume", ((TextView) activity.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals(1, rows.getChildCount());
        // The volume view has a single row, and its first cell is the item inserted above, matched
        // by database id.
        assertEquals(volumeItem, ((ScheduleCellView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getDbID());

        // A second click switches back. The same rows table is reused, so the count of eight comes
        // from the calendar data being rebuilt in place.
        assertEquals("Calendar items", menu(activity, R.id.app_opt_datatype, true).getText().toString());
        waitLoaded(activity);
        assertEquals("Calendar items", ((TextView) activity.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals(8, rows.getChildCount());
    }

    @Test
    public void tapCell_showsDetails_backHidesThemThenLeaves() throws Exception {
        MainActivity activity = launch();
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.schedule_rows_tl)).getChildAt(0);
        View math = null;
        // The loop has no upper bound and relies on the 8:00 row holding at least one lesson cell;
        // without one, getChildAt returns null and the test fails.
        for (int i = 0; math == null; i++)
            if (firstRow.getChildAt(i) instanceof ScheduleCellView) math = firstRow.getChildAt(i);

        math.performClick();
        View footer = activity.findViewById(R.id.fotter_bar_ll);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(TimeFormatUtil.formatTimeCode(activity, TimeFormatUtil.toTimeCode(8, 0)),
                ((TextView) activity.findViewById(R.id.fotter_hrMin_tv)).getText().toString());
        assertEquals("Math", ((TextView) activity.findViewById(R.id.fotter_title_tv)).getText().toString());
        assertEquals("Math", ((TextView) activity.findViewById(R.id.fotter_prof_name_tv)).getText().toString());
        // The footer shows the time, the title, the group name and the description stored for the
        // seeded Math record; the reminder time button stays hidden.
        assertEquals("Test", ((TextView) activity.findViewById(R.id.fotter_descr_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.fotter_rmd_hrMin_btn).getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds of looper time let any delayed work from the first back press run before the
        // footer is checked and the second press is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, footer.getVisibility());
        assertFalse(activity.isFinishing());

        // With the footer already hidden, back leaves the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuUsageHelp_opensAndCloseReturns() throws Exception {
        MainActivity activity = launch();
        menu(activity, R.id.app_opt_usage, true);

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActUsageHelp.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the exact intent MainActivity started, so any extras it
        // passes are present.
        ActUsageHelp usage = Robolectric.buildActivity(ActUsageHelp.class, help).setup().get();
        assertEquals(View.VISIBLE, usage.findViewById(R.id.hlp_main_shl_ll).getVisibility());
        usage.findViewById(R.id.dlg_cancel_btn).performClick();
        assertTrue(usage.isFinishing());
        // Cancel finishes the help screen with RESULT_OK, not RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(usage).getResultCode());
    }

    @Test
    public void launchPermissionDenied_saysSoAndClosesAfterFourSeconds() {
        // No permissions are granted here, so setup ends in a permission request instead of a grid
        // load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code has to match the one passed back to onRequestPermissionsResult below.
        assertEquals(3892, request.requestCode);

        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(3892, request.requestedPermissions, denied);
        assertEquals(activity.getString(R.string.text_PermissionRequired), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.alert_text1)).getText().toString());
        // After 3900 ms the screen is still open and after 4100 ms it is finishing, which pins the
        // delayed close to about four seconds after the denial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }
}
