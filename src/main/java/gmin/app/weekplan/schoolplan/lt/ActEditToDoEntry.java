package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.alarm.AlarmScheduler;

import power.BatteryOptimiserCheck;

import gmin.app.weekplan.schoolplan.lt.wdg.ListWidgetProvider;

import schedule.ui.AdBannerHelper;
import schedule.ui.ConfirmDialog;
import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleItemActions;
import schedule.ui.PermissionHelper;
import schedule.ui.SyncTimestamps;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;
import schedule.ui.TrialChecker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lifecycle.LifecycleHelper;

public class ActEditToDoEntry extends Activity
{
    //
    // LOCAL VARIABLES
    //
    Activity activity = this;
    /**
     * Used by loadEntry to post the title and description into the text fields as a later message
     * on the main thread, so they are filled after the rest of loadEntry has run.
     */
    Handler  uiHandler = new Handler();

    /**
     * Due time in epoch millis, with -1 for no due time. The -1 is stored as it is, and saveEntry
     * uses it to choose the list position.
     */
    long dueTimeMillis      = -1;
    /**
     * Reminder time in epoch millis, -1 when off. saveEntry checks it only while the reminder box
     * is ticked.
     */
    long reminderTimeMillis = -1;
    long pendingTimeMillis  = -1;

    /**
     * Read from the "id" intent extra in onCreate. It chooses update or insert in saveEntry and
     * decides whether the delete button is shown and wired.
     */
    long entryId = -1;   // if -1, we go to new_entry editing
    boolean entryLoaded = false;   // set once loadEntry has filled the form

    private DatabaseInitializer dbInitializer;
    private DbHelper todoDbHelper;

    //
    // ENTRIES
    //
    Handler saveHandler = new Handler();

    //
    // LAYOUT
    //
    private ScheduleItemActions footerMenu;
    private LifecycleHelper lifecycleHelper;

    /**
     * The button, small and icon layout parameters are built once, at the end of onCreate, from
     * dimension resources.
     */
    LinearLayout.LayoutParams buttonLayoutParams = null;
    LinearLayout.LayoutParams smallLayoutParams = null;
    LinearLayout.LayoutParams iconLayoutParams = null;

    // //////
    //
    // CALLBACKS ///
    //
    //
    Handler.Callback deleteCallback = new Handler.Callback () {
        // Receives the answer of the confirm dialog opened by the delete button; only a message
        // whose arg1 is the OK button's id deletes anything. The row is removed, then alarms are
        // rescheduled and widgets refreshed, the same follow-up steps saveEntry runs after a
        // write, and the screen closes. Every path returns false.
        public boolean handleMessage( Message msg ) {

            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }

            // The delete listener is only attached when entryId is set, so this guard holds for
            // every dialog answer that reaches it.
            if (-1 != entryId)
             {
                TodoDao.deleteById(entryId, activity, todoDbHelper);
                new AlarmScheduler().rescheduleAlarms(getApplicationContext());
                refreshWidgets(activity);
                finish();
            }

            return false;
        }
    };

    //
    // LOCAL METHODS
    //
    private void saveEntry()
    {
        // --- REMINDER times boundaries check --------------

        // if the reminder is set, check the values
        final CheckBox rmd_cb = findViewById(R.id.rmd_cb);
        // Reminder checks run only when the box is ticked. An unticked reminder already holds -1,
        // from onCreate, loadEntry or its checkbox listener, and is saved as that value.
        if (rmd_cb.isChecked ( ))
         {
            // handle permission checking/requesting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                (PermissionHelper.requestMissingPermissions(this, saveHandler, 6)) ) {
                // Reached when PermissionHelper.requestMissingPermissions returned true on Android
                // 13 or later. The progress overlay is hidden, with any lookup failure swallowed,
                // and the save stops, so nothing is written until OK is tapped again.
                try {
                    View iv = findViewById(R.id.running_circle_progress_rl);
                    iv.setVisibility(View.GONE);
                } catch (Exception e ) {}
                return;
            }

            // Check if notifications are enabled
            if ( !NotificationManagerCompat.from(activity).areNotificationsEnabled() )
            {
               // popup let the user select
                try
                  { View iv = findViewById(R.id.running_circle_progress_rl);
                    iv.setVisibility(View.GONE);
                  } catch (Exception e ) {}
               // With notifications off for the app, the system notification settings page for
               // this package opens instead of a save. onActivityResult has no branch for request
               // code 9999, so the user taps OK again on return.
               Intent settingsIntent = new Intent();
               settingsIntent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
               settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
               startActivityForResult(settingsIntent, 9999 );
               return;
            }
            //
            // Without a due time (-1) the reminder has no upper bound.
            if (reminderTimeMillis < System.currentTimeMillis ( ) ||
                (-1 != dueTimeMillis && reminderTimeMillis > dueTimeMillis))
            {
                // Rejects a reminder that lies in the past or after the due time. Example: due at
                // 10:00 with the reminder at 10:05 fails. A reminder at 9:30 with no due time
                // passes as long as 9:30 is still ahead. The message is the Remind label with its
                // colon turned into " !".
                ThemeUtil.showTimedMessage(activity
                        , activity.getString(R.string.text_Remind).replace(":", " !"));
                return;
            }
         }

        // --- VALIDATE FIELDS --------------------------------------
        String name_s = ((EditText) findViewById(R.id.title_etv)).getText().toString();
        // Emptiness is tested on the raw text, while the value stored below is the trimmed text.
        if (name_s == null || name_s.isEmpty())
         {
            ThemeUtil.showTimedMessage(activity
                , activity.getString(R.string.text_Title).replace(":", " !") );
            return;
         }

        // --- INSERT data ------------------------------------------
        ContentValues values = new ContentValues ( );
        values.put(activity.getString(R.string.tc_td_name)
                , ((EditText) findViewById(R.id.title_etv)).getText().toString().trim( ));
        values.put(activity.getString(R.string.tc_td_desc)
                , ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim( ));
        // Both times are stored even when they are -1, so clearing a box also clears the stored
        // time on update.
        values.put(activity.getString(R.string.tc_td_due_ts), dueTimeMillis);
        values.put(activity.getString(R.string.tc_td_rmd_ts), reminderTimeMillis);
        // --
        // if no due time is set ::
        if (-1 == dueTimeMillis)
         {
            // if new row entry, or the stored entry had a due time
            if (-1 == entryId || (-1 != TodoDao.readValues(entryId
                                                , activity, todoDbHelper )
                                           .getAsInteger(activity.getString(R.string.tc_td_due_ts))))
             {
                // put it to the bottom
                int newOrderPosition = 1 + TodoDao.maxListPos(activity, todoDbHelper);
                // Example: with the highest stored list position at 7, the entry gets 8. An
                // existing entry that already had no due time gets no list position value, so the
                // update keeps its current place.
                values.put(activity.getString(R.string.tc_td_list_pos), newOrderPosition);
             }
         }
        else
         {
            // Every entry saved with a due time gets list position 0.
            values.put(activity.getString(R.string.tc_td_list_pos)
                                , 0);
         }

        // --
        if ( -1 != entryId ) {
            // entryId chooses between updating the loaded row and inserting a new one.
            TodoDao.updateById(entryId, values, activity, todoDbHelper);
        }
        else {
            TodoDao.insert(values, activity, todoDbHelper);
        }

        // reschedule the alarms
        new AlarmScheduler().rescheduleAlarms(getApplicationContext());
        // ---
        SyncTimestamps.touchUpdated(activity, todoDbHelper);
        // ---
        refreshWidgets(activity);
        // ---
        setResult(Activity.RESULT_OK);
        // Only this path sets RESULT_OK. Cancel and delete finish without setting a result.
        finish();
    }

    /**
     * Fills the form from the stored row. It runs from the first onStart only, so a return from a
     * picker keeps the typed and ticked values, and the picker result is applied on top of them.
     */
    private void loadEntry()
    {
        ((LinearLayout)findViewById(R.id.rmd_date_ll)).setVisibility(View.GONE);
        ((CheckBox)findViewById(R.id.rmd_cb)).setChecked ( false );

        // ---
        String name_s, desc_s;

        // --- SELECT data
        ContentValues values = TodoDao.readValues(entryId, activity, todoDbHelper );

        // --- UPDATE *name* and *desc*
        if (values != null  &&  values.size() > 0)
         {
            name_s = values.getAsString(activity.getString(R.string.tc_td_name));
            desc_s = values.getAsString(activity.getString(R.string.tc_td_desc));
            uiHandler.post(new Runnable() {
                public void run ( ) {
                    ((EditText)findViewById(R.id.title_etv)).setText(name_s);
                    ((EditText)findViewById(R.id.descr_etv)).setText(desc_s);
                }
            });

            // due time
            dueTimeMillis =
                     values.getAsLong(activity.getString(R.string.tc_td_due_ts));

            // --
            long due = values.getAsLong(activity.getString(R.string.tc_td_due_ts));
            // The stored times are assigned before the checkboxes are set on purpose. A box that
            // changes state runs its listener, and that listener only replaces a time below 36000,
            // so the stored value survives.
            LinearLayout due_ll = findViewById(R.id.due_date_ll);
            if ( -1 != due )
             {
                due_ll.setVisibility(View.VISIBLE);
                dueTimeMillis =
                        values.getAsLong(activity.getString(R.string.tc_td_due_ts));
                CheckBox cb = findViewById(R.id.due_cb);
                cb.setChecked( true );

             }
            else
             {
                // If the due box listener fires on untick, it sets dueTimeMillis to -1, which is
                // already the stored value here.
                due_ll.setVisibility(View.GONE);
                CheckBox cb = findViewById(R.id.due_cb);
                cb.setChecked( false );
             }

            // reminder
            long remd = values.getAsLong(activity.getString(R.string.tc_td_rmd_ts));
            LinearLayout rmd_ll = findViewById(R.id.rmd_date_ll);
            if ( -1 != remd )
             {
                rmd_ll.setVisibility(View.VISIBLE);
                // Assigned before setChecked for the same reason as the due time, so the reminder
                // listener keeps the stored value.
                reminderTimeMillis =
                        values.getAsLong(activity.getString(R.string.tc_td_rmd_ts));
                CheckBox cb = findViewById(R.id.rmd_cb);
                cb.setChecked( true );
             }
            else
             {
                rmd_ll.setVisibility(View.GONE);
                CheckBox cb = findViewById(R.id.rmd_cb);
                cb.setChecked( false );
             }

        }
       else
        {
            // No values came back, so both time rows are hidden and both times keep the -1 set in
            // onCreate.
            LinearLayout due_ll = findViewById(R.id.due_date_ll);
            due_ll.setVisibility(View.GONE);
            LinearLayout rmd_ll = findViewById(R.id.rmd_date_ll);
            rmd_ll.setVisibility(View.GONE);
        }

        // The buttons are refreshed even when a time is -1. Their text then shows the instant one
        // millisecond before the epoch in local time, but the row holding them is hidden in every
        // such case above.
        updateDueDisplay ( );
        updateReminderDisplay ( );
    }

//////
    //
    //    DUE
    //
    //////
    private void updateDueDisplay()
    {
        // Reads the field, so callers set dueTimeMillis first; a -1 is formatted like any other
        // instant.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis ( dueTimeMillis);

        Button b = (Button)findViewById(R.id.date_btn);
        // The date text is the day of month, the abbreviated month name and the four-digit year in
        // the default locale. The time text comes from TimeFormatUtil for the same calendar.
        String dateFormat =
                String.format( Locale.getDefault( ), "%te %tb %tY"
                            , cal, cal, cal);
        b.setText( dateFormat);

        String timeFormat_s = TimeFormatUtil.formatCalendarTime(activity, cal);
        b = (Button)findViewById(R.id.time_btn);
        b.setText( timeFormat_s );

    }

    private void updateReminderDisplay()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis ( reminderTimeMillis );
        // Seconds are cleared on this display copy only; reminderTimeMillis itself is not changed.
        cal.set(Calendar.SECOND, 0 );

        // Both reminder buttons get the theme's textWhiteColor each time the display is refreshed.
        int whiteColor = ThemeUtil.resolveColor(activity, R.attr.textWhiteColor);
        Button rmdButton = findViewById( R.id.rmd_date_btn);
        rmdButton.setTextColor(whiteColor);
        rmdButton = findViewById( R.id.rmd_time_btn);
        rmdButton.setTextColor(ThemeUtil.resolveColor(activity, R.attr.textWhiteColor));

        Button rb = (Button)findViewById(R.id.rmd_date_btn);
        String dateFormat =
                String.format( Locale.getDefault( ), "%te %tb %tY"
                            , cal, cal, cal);
        rb.setText( dateFormat );

        String timeFormat_s = TimeFormatUtil.formatCalendarTime(activity, cal);
        rb = (Button)findViewById(R.id.rmd_time_btn);
        rb.setText( timeFormat_s );

    }

    //
    // OVERRIDE BASIC METHODS
    // //////
    //
    void refreshWidgets(Context ctx ) {
        // notify the list widgets about data changes
        Context appContext = ctx.getApplicationContext();
        // Notifies every placed ListWidgetProvider instance that its widget_listv data changed;
        // with no widgets placed, the id array is empty.
        AppWidgetManager mgr = AppWidgetManager.getInstance( appContext );
        ComponentName cn = new ComponentName( appContext, ListWidgetProvider.class);
        int[] appWidgetIds = mgr.getAppWidgetIds( cn );
                mgr.notifyAppWidgetViewDataChanged( appWidgetIds, R.id.widget_listv );
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // A cancelled picker leaves both times as they were.
        if ( resultCode != RESULT_OK )  return;

        Calendar cal = null;
        // 12763 is the request code both time buttons use, and svi tells which button asked.
        if ( requestCode == 12763 )
         {
            if ( !data.hasExtra("svi")  ||  !data.hasExtra("h")
                                        ||  !data.hasExtra("m") ) return;

            cal = Calendar.getInstance();
            int svi = data.getIntExtra("svi", -1 );
            if ( svi == R.id.time_btn )
             {
                // Only the hour and minute are replaced and seconds cleared, so the date part
                // stays. Example: a due time of 14:20 and a picker result of h=9, m=45 gives 09:45
                // on the same day.
                cal.setTimeInMillis( dueTimeMillis );
                cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
                cal.set(Calendar.MINUTE, data.getIntExtra("m", 0));
                cal.set(Calendar.SECOND, 0 );
                dueTimeMillis = cal.getTimeInMillis ( );
                updateDueDisplay ( );
             }
            else
            if ( svi == R.id.rmd_time_btn )
             {
                // Same hour-and-minute update, applied to the reminder time.
                cal.setTimeInMillis( reminderTimeMillis );
                cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
                cal.set(Calendar.MINUTE, data.getIntExtra("m", 0));
                cal.set(Calendar.SECOND, 0 );
                reminderTimeMillis = cal.getTimeInMillis ( );
                updateReminderDisplay ( );
             }
         }
        else
        if ( requestCode == 13926 )
         {
            // year must be within 1971 .. 2100
            if ( !data.hasExtra("svi")
                        ||  !data.hasExtra("y")
                        ||  !data.hasExtra("m") ||  !data.hasExtra("d")
                        ||  data.getExtras().getInt("y") < 1971
                        ||  data.getExtras().getInt("y") > 2100) return;

            // A date result must carry y, m and d, with y in 1971..2100, or it is dropped. m is a
            // zero-based Calendar.MONTH value, matching what the date buttons send. A d past the
            // month's end rolls into the next month, because Calendar is lenient by default. The
            // hour and minute are kept.
            cal = Calendar.getInstance();
            int svi = data.getIntExtra("svi", -1 );
            if ( svi == R.id.date_btn )
             {
                cal.setTimeInMillis( dueTimeMillis );
                cal.set(Calendar.YEAR, data.getIntExtra("y", 2000));
                cal.set(Calendar.MONTH, data.getIntExtra("m", 1));
                cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", 1));
                cal.set(Calendar.SECOND, 0 );
                dueTimeMillis = cal.getTimeInMillis ( );
                updateDueDisplay ( );
             }
            else
            if ( svi == R.id.rmd_date_btn )
             {
                cal.setTimeInMillis( reminderTimeMillis );
                cal.set(Calendar.YEAR, data.getIntExtra("y", 2000));
                cal.set(Calendar.MONTH, data.getIntExtra("m", 1));
                cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", 1));
                cal.set(Calendar.SECOND, 0 );
                reminderTimeMillis = cal.getTimeInMillis ( );
                updateReminderDisplay ( );
             }
         }
    }
    @Override
    public void onConfigurationChanged( Configuration newConfigArg )
    {
        super.onConfigurationChanged( newConfigArg );
    }
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // apply UI theme
        ThemeUtil.applyTheme( this );

        // Remove title bar.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // setContentView comes after the theme and the no-title request, because Android rejects
        // window features requested after content is set.
        this.setContentView( R.layout.act_edit_todo_entry );

        // show the ad banner according to the trial check
        if ( !TrialChecker.isAdbTrialValid( activity ) )
         {
          // Without a valid ad trial, the banner container is shown and filled. onStart later
          // re-applies only its visibility.
          findViewById( R.id.adViewContainer ).setVisibility( View.VISIBLE );
          new AdBannerHelper( ).showBanner( activity
                           , (LinearLayout ) findViewById( R.id.adViewContainer ) );
         }
       else {
          findViewById( R.id.adViewContainer ).setVisibility( View.GONE );
       }

       dbInitializer = new DatabaseInitializer( activity );
       todoDbHelper = new DbHelper( activity );

        // Without an "id" extra this is -1, which makes the form a new entry. Both times start
        // unset.
        entryId    = activity.getIntent().getLongExtra("id", -1 );
        dueTimeMillis = -1;
        reminderTimeMillis = -1;

        // Build screen header
        ((TextView)findViewById(R.id.hdr_label)).setText( activity.getString( R.string.text_Task) );
        // HIDE DELETE BUTTON --- new entry
        if ( -1 == entryId )
            ((ImageButton)findViewById(R.id.delete_btn)).setVisibility( View.GONE );

        // --
        ((ImageView)findViewById(R.id.ico_dt_title)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    // Appends a " * date  time * " stamp of the current moment, in the device's
                    // date and time formats, to the end of the title.
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    ((EditText)findViewById(R.id.title_etv)).append( " * "
                          + dateFormat.format(new Date())
                          + "  " + timeFormat.format(new Date())
                          + " *  " );
                 }
          });
        // --
        ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    // Appends the same stamp to the description.
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    ((EditText)findViewById(R.id.descr_etv)).append( " * "
                            + dateFormat.format(new Date())
                            + "  " + timeFormat.format(new Date())
                            + " *  " );
                 }
            });

        // --
        ((Button)findViewById(R.id.date_btn)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    // Sends the current due date as y, m (zero-based Calendar month) and d, tagged
                    // with svi so onActivityResult applies the result to the due time.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis( dueTimeMillis );
                    Intent intent = new Intent(activity, DatePickerAct.class );
                    intent.putExtra("svi", R.id.date_btn );
                    intent.putExtra("y", cal.get(Calendar.YEAR) );
                    intent.putExtra("m", cal.get(Calendar.MONTH) );
                    intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH) );
                    startActivityForResult(intent
                                    , 13926);
                 }
            });

        ((Button)findViewById(R.id.rmd_date_btn)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    Calendar cal = Calendar.getInstance();
                    // Same request for the reminder date. Clearing seconds here does not change
                    // the y, m and d that are sent.
                    cal.setTimeInMillis( reminderTimeMillis);
                    cal.set(Calendar.SECOND, 0 );

                    Intent intent = new Intent(activity, DatePickerAct.class );
                    intent.putExtra("svi", R.id.rmd_date_btn );
                    intent.putExtra("y", cal.get(Calendar.YEAR) );
                    intent.putExtra("m", cal.get(Calendar.MONTH) );
                    intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH) );
                    startActivityForResult(intent
                                    , 13926);
                 }
            });

        ((Button)findViewById(R.id.time_btn)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    // Sends the current hour and minute with the svi tag. The "mg" and "tt" extras
                    // go to TimePickerDlgAct as given.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis( dueTimeMillis );
                    cal.set(Calendar.SECOND, 0 );
                    //
                    Intent i = new Intent(activity, TimePickerDlgAct.class );
                    i.putExtra("h", cal.get(Calendar.HOUR_OF_DAY) );
                    i.putExtra("m", cal.get(Calendar.MINUTE) );
                    i.putExtra("mg", 5 );
                    i.putExtra("svi", R.id.time_btn);
                    i.putExtra("tt", "");
                    activity.startActivityForResult(i
                                    , 12763);
                 }
            });

        ((Button)findViewById(R.id.rmd_time_btn)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                    // Check the Battery Optimization app "DO NOT OPTIMISE" status
                    BatteryOptimiserCheck batt_checker = new BatteryOptimiserCheck();
                    // The reminder time picker opens only when battery optimisation is off for the
                    // app. Otherwise a hint dialog appears, its callback asks for optimisation to
                    // be switched off, and the user has to tap the button again. The reminder date
                    // button has no such check.
                    if (!batt_checker.isOptimisationOff(activity)) {
                       // Battery Optimizer off notice dialog
                       ThemeUtil
                         .showHintDialog(activity
                                , activity.getString( R.string.text_batteryOptimiserOFFrequired )
                                , null
                                , new Handler.Callback () {
                                     @Override
                                     public boolean handleMessage ( Message msg ) {
                                         batt_checker.requestOptimisationOff(activity);
                                         return false;
                                     } } );
                       return;
                    }
                    // continue to Reminder time settings
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis( reminderTimeMillis );
                    cal.set(Calendar.SECOND, 0 );
                    Intent i = new Intent(activity, TimePickerDlgAct.class );
                    i.putExtra("h", cal.get(Calendar.HOUR_OF_DAY) );
                    i.putExtra("m", cal.get(Calendar.MINUTE) );
                    i.putExtra("mg", 5 );
                    i.putExtra("svi", R.id.rmd_time_btn);
                    i.putExtra("tt", "");
                    activity.startActivityForResult(i
                                                , 12763);
                 }
            });

        // --
        ((CheckBox)(findViewById(R.id.due_cb)))
            .setOnCheckedChangeListener(
                 new CheckBox.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                         LinearLayout ll ;
                         if (isChecked) {
                             // Any value below 36000, including -1, is replaced with now rounded
                             // down to a 5-minute mark (300000 ms is 5 minutes), so 12:07:42
                             // becomes 12:05:00. A time already set, such as one filled in by
                             // loadEntry, is kept.
                             if (dueTimeMillis < 36000)
                                 dueTimeMillis = System.currentTimeMillis () / 300000 * 300000; // round down to 5 minutes
                             ll = (LinearLayout)findViewById(R.id.due_date_ll);
                             ll.setVisibility( View.VISIBLE );
                         }
                         else
                         {
                             // Unticking clears the due time, so saveEntry stores -1 and applies
                             // its no-due-time list position rule.
                             dueTimeMillis = -1;
                             ll = (LinearLayout)findViewById(R.id.due_date_ll);
                             ll.setVisibility( View.GONE );
                         }
                         updateDueDisplay();
                     } // on check changed
                 }); // set change listener

        // --
        ((CheckBox)(findViewById(R.id.rmd_cb)))
            .setOnCheckedChangeListener(
                 new CheckBox.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                         LinearLayout ll ;
                         if (isChecked) {
                             ll = (LinearLayout)findViewById(R.id.rmd_date_ll);
                             ll.setVisibility( View.VISIBLE );
                             // Same default as the due box, applied to the reminder.
                             if (reminderTimeMillis < 36000)
                                 reminderTimeMillis = System.currentTimeMillis () / 300000 * 300000;
                         }
                         else
                         {
                             // With the box unticked and the value at -1, saveEntry skips the
                             // reminder checks.
                             reminderTimeMillis = -1;
                             ll = (LinearLayout)findViewById(R.id.rmd_date_ll);
                             ll.setVisibility( View.GONE );
                         }
                         updateReminderDisplay();
                     } // on check changed
               }); // set change listener

        // SEPARATOR ------
        ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(
                new View.OnClickListener() {
                 @Override
                 public void onClick(View v ) {
                     ((EditText)findViewById(R.id.descr_etv)).append("\n------\n");
                 }
            });

        //
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v ) {
                      saveEntry();
                  }
            });
        if (-1 != entryId)
            ((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(
                    new View.OnClickListener() {
                     @Override
                     public void onClick(View v ) {
                        // The confirm dialog reports to deleteCallback, and only its OK answer
                        // deletes.
                        ConfirmDialog
                              .showConfirmDialog(
                                          v
                                         , "?"
                                         , deleteCallback
                                         , false );
                        }
                    });
        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v ) {
                      // Closes without writing. No result is set, so the caller sees the default
                      // RESULT_CANCELED.
                      finish();
                  }
            });

        // CONTENT OPTION BUTTONS / INITIALISE COMMON LAYOUT PARAMETERS ################
        // footer bar
        this.footerMenu = new ScheduleItemActions();
        this.footerMenu.initFooterMenu( activity );
        // init dialog button LayoutParams
        this.buttonLayoutParams= new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        this.buttonLayoutParams.topMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_margin);
        this.buttonLayoutParams.bottomMargin = 1;
        this.buttonLayoutParams.leftMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.formInputEntries_marginH);
        buttonLayoutParams.rightMargin = 1;
        this.buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        this.smallLayoutParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.smallLayoutParams.topMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_margin);
        this.smallLayoutParams.bottomMargin = 1;
        this.smallLayoutParams.leftMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.formInputEntries_marginH);
        this.smallLayoutParams.rightMargin = 0;
        this.smallLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // The icon size is 70% of the header icon width and 50% of its height, cut to whole
        // pixels. Example: a 40 by 40 px header icon gives 28 by 20.
        this.iconLayoutParams= new LinearLayout.LayoutParams(
                (int)(activity.getResources().getDimensionPixelSize(R.dimen.tblHdr_ico_w) * 0.7),
                (int)(activity.getResources().getDimensionPixelSize(R.dimen.tblHdr_ico_h) * 0.5));
        this.iconLayoutParams.topMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_margin);
        this.iconLayoutParams.bottomMargin = 1;
        this.iconLayoutParams.leftMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.formInputEntries_marginH);
        this.iconLayoutParams.rightMargin = 1;
        this.iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // #############################################################################
    }

    @Override
    protected void onDestroy( )
     {
        // The progress overlay is hidden on teardown; saveEntry hides it only on its two early
        // returns.
        RelativeLayout rl = activity.findViewById( R.id.running_circle_progress_rl ) ;
        rl.setVisibility( View.GONE  ); // dismiss the 'running' progress feedback

        // CLOSE THE DATABASE
        if ( todoDbHelper != null)
         {
            todoDbHelper.close( );
         }

        if ( lifecycleHelper != null )
         {
            this.lifecycleHelper.destroy( );
         }

        // call the superclass and complete the processing
        super.onDestroy( );
     }
    @Override
    protected void onPause( )
     {
        if ( lifecycleHelper != null )
         {
            this.lifecycleHelper.pause( );
         }

        super.onPause( );
     }

    @Override
    public void onRequestPermissionsResult  ( int requestCode
                                            , String[] permissions
                                            , int[] grantResults ) {
        // PermissionHelper handles the grant result first, and a result of 0 ends the method here.
        int permResult = PermissionHelper.handlePermissionResult
                (activity, new Handler(), requestCode, permissions, grantResults);
        if (permResult == 0) return;

        // For request code 3894 on Android 13 and later, the app notification settings page opens
        // with code 9999, the same page saveEntry opens when notifications are off.
        if (requestCode == 3894 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // open the app notification settings
            Intent settingsIntent = new Intent ( );
            settingsIntent.setAction (Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra (Settings.EXTRA_APP_PACKAGE, getPackageName ( ));
            startActivityForResult (settingsIntent, 9999);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if ( lifecycleHelper != null ) {
            this.lifecycleHelper.resume();
        }
    }
    @Override
    protected void onStart( )
    {
        super.onStart( );

        // show the ad banner according to the trial check
        View v = findViewById ( R.id.adViewContainer );
        // Visibility is re-checked on every start, so returning from a picker or a settings page
        // updates the banner container too.
        if (!TrialChecker.isAdbTrialValid (activity)) {
            v.setVisibility (View.VISIBLE);
        }
        else {
            v.setVisibility (View.GONE);
        }

        // load the entry data once; later starts keep what the user typed or ticked
        if (!entryLoaded) {
            loadEntry();
            entryLoaded = true;
        }
    }
}
