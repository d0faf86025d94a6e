/*
 * Edits one weekly schedule entry, either a new one or one loaded from the database, with a start
 * time, optional reminder time, weekdays, name, description and linked profile. onCreate reads the
 * caller's extras and wires the buttons, onStart calls loadItem to fill the form, and results from
 * the time picker and the profile editor come back through onActivityResult and update the shared
 * time and profile fields. saveItem validates the form, writes it through ScheduleDao, runs
 * checkRequirements, then reschedules alarms, refreshes the list widget and returns the item id.
 * Most form state is kept in static fields, so only one instance can safely edit at a time.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.alarm.AlarmScheduler;

import power.BatteryOptimiserCheck;

import gmin.app.weekplan.schoolplan.lt.wdg.ListWidgetProvider;

import schedule.ui.AdBannerHelper;
import schedule.ui.ScheduleCellView;
import schedule.ui.ConfirmDialog;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleItemActions;
import schedule.ui.PermissionHelper;
import schedule.ui.ProfilePicker;
import schedule.ui.ScheduleDao;
import schedule.ui.ScheduleEntry;
import schedule.ui.TimeFormatUtil;
import schedule.ui.ThemeUtil;
import schedule.ui.TodoDao;
import schedule.ui.TrialChecker;
import schedule.ui.VolumeProfileStore;

import java.util.ArrayList;
import java.util.Calendar;

import lifecycle.LifecycleHelper;

public class ActEditScheduleItem extends Activity {
  /**
   * Request code passed when checkRequirements opens the exact-alarm settings screen.
   */
  private final int scheduleAlarmRequestCode = 43613;
  private DbHelper dbHelper;
  /**
   * Epoch milliseconds of the chosen start, with -1 meaning not yet set; only its hour and minute
   * matter to what is saved, while the date part is carried along by the pickers.
   */
  long startTime;
  /**
   * Epoch milliseconds of the reminder, with -1 meaning not yet set; the reminder button derives a
   * first value from startTime when it is -1.
   */
  long reminderTime;
  /**
   * These statics outlive the activity instance; onCreate resets the profile ids, viewLoaded and
   * reminderHrMin, and sets scheduleId from the intent (-1 for a new entry).
   */
  private static long scheduleId;
  private static int entryMode; // 1 = audio profile schedule, 0 = group schedule
  private static long originalProfileId = -1;
  private static long profileId = -1;
  /**
   * Time as an hour*100+minute code, as built in loadItem and the reminder button, so 1200 is
   * 12:00 and 905 is 09:05.
   */
  private static int startHrMin = 1200;
  /**
   * Same hour*100+minute code for the reminder, or -1 when the entry has no reminder; saveItem
   * forces it to -1 when the reminder box is unticked.
   */
  private static int reminderHrMin = -1;
  /**
   * Set by loadItem after its first run so later onStart and onConfigurationChanged calls only
   * refresh the labels and do not reload the database row over unsaved edits.
   */
  private static boolean viewLoaded;
  private LifecycleHelper lifecycleHelper;
  private Activity activity;
  private Handler handler;

  /**
   * The Handler is created on the thread constructing the activity and is passed to
   * PermissionHelper from checkRequirements.
   */
  public ActEditScheduleItem() {
    super();
    activity = this;
    this.handler = new Handler();
    this.startTime = -1;
    reminderTime = -1;
  }

  /**
   * Callback for the delete confirmation; acts only when arg1 is R.id.ok_btn and an existing row
   * is open, then removes the row, rebuilds the alarms from what remains, refreshes the widget and
   * closes with RESULT_OK.
   */
  final Handler.Callback deleteCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.arg1 == R.id.ok_btn) {
        if (scheduleId != -1) {
          ScheduleDao.deleteById(scheduleId, activity, dbHelper);
          new AlarmScheduler().rescheduleAlarms(getApplicationContext());
          refreshWidget(activity);
          setResult(RESULT_OK);
          finish();
        }
      }
      return false;
    }
  };
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != RESULT_OK)
      return;
    // Result from ActEditVolProfile, opened by both the add and edit profile buttons.
    if (requestCode == 17392) {
      if (data.hasExtra("dtd") == true && data.hasExtra("id") == true) {
        long deletedProfileId = data.getLongExtra("id", -1);
        // When the returned id equals the profile this entry started with, the activity closes at
        // once, giving the caller id -1 without saving.
        if (deletedProfileId == originalProfileId) {
          Intent resultIntent = new Intent();
          resultIntent.putExtra("id", -1);
          refreshWidget(activity);
          setResult(RESULT_OK, resultIntent);
          finish();
          return;
        } else {
          if (dbHelper == null) {
            dbHelper = new DbHelper(activity);
          }
          // For any other returned id, the original profile is looked up again; if it no longer
          // loads, the activity is finished with id -1.
          ContentValues values = VolumeProfileStore.getValuesById(originalProfileId, activity, dbHelper);
          if (values == null || values.size() == 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("id", -1);
            refreshWidget(activity);
            setResult(RESULT_OK, resultIntent);
            finish();
          }
        }
        // In the dtd case the selection goes back to the original profile rather than the returned
        // id.
        profileId = originalProfileId;
      } else {
        // A plain result selects the returned profile; a missing id extra yields 0, not -1.
        profileId = data.getLongExtra("id", 0);
      }
      // Because viewLoaded is already true, this only redraws the time labels and the profile
      // button for the new profileId.
      loadItem();
    } else if (requestCode == 12763) {
      if (data.hasExtra("svi") == true && data.hasExtra("h") == true && data.hasExtra("m") == true) {
        Calendar cal = Calendar.getInstance();
        if (data.getIntExtra("svi", -1) == R.id.time_btn) {
          // Keeps the date of startTime and replaces only hour and minute; e.g. h=7, m=30 gives
          // startHrMin 730 through TimeFormatUtil.toTimeCode.
          cal.setTimeInMillis(startTime);
          cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
          cal.set(Calendar.MINUTE, data.getIntExtra("m", 0));
          startTime = cal.getTimeInMillis();
          startHrMin = TimeFormatUtil.toTimeCode(data.getIntExtra("h", 0), data.getIntExtra("m", 0));
        } else if (data.getIntExtra("svi", -1) == R.id.rmd_time_btn) {
          cal.setTimeInMillis(reminderTime);
          cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", 0));
          cal.set(Calendar.MINUTE, data.getIntExtra("m", 0));
          reminderTime = cal.getTimeInMillis();
          reminderHrMin = TimeFormatUtil.toTimeCode(data.getIntExtra("h", 0), data.getIntExtra("m", 0));
        } else {
          // An svi that matches neither button leaves both times and labels as they were.
          return;
        }
        updateTimeButtons();
      }
    }
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (dbHelper == null) {
      dbHelper = new DbHelper(activity);
    }
    loadItem();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeUtil.applyTheme(this);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.act_edit_schedule_item);
    // The ad container is shown with a banner only when TrialChecker reports no valid trial;
    // onStart repeats the visibility choice.
    if (TrialChecker.isAdbTrialValid(activity) == false) {
      findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
      AdBannerHelper adBannerHelper = new AdBannerHelper();
      adBannerHelper.showBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
    } else {
      findViewById(R.id.adViewContainer).setVisibility(View.GONE);
    }

    // A missing id means a new entry, which has nothing to delete.
    scheduleId = getIntent().getLongExtra("id", -1);
    if (scheduleId == -1) {
      findViewById(R.id.delete_btn).setVisibility(View.GONE);
    }

    // Without isav the entry type is unknown, so the screen cancels before any state is reset or
    // views are wired.
    entryMode = getIntent().getIntExtra("isav", -1);
    if (entryMode == -1) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // Clears statics left from an earlier instance so loadItem starts fresh.
    originalProfileId = -1;
    profileId = -1;
    viewLoaded = false;
    reminderHrMin = -1;
    reminderTime = -1;
    dbHelper = new DbHelper(activity);
    // Opens the profile editor with id -1 for a new profile of the same entry type; its result
    // lands in the 17392 branch.
    findViewById(R.id.add_profile_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, ActEditVolProfile.class);
        intent.putExtra("id", -1L);
        intent.putExtra("isav", entryMode);
        startActivityForResult(intent, 17392);
      }
    });
    // Opens the profile editor for the currently selected profileId.
    findViewById(R.id.edit_profile_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, ActEditVolProfile.class);
        intent.putExtra("id", profileId);
        intent.putExtra("isav", entryMode);
        startActivityForResult(intent, 17392);
      }
    });
    ((Button) findViewById(R.id.time_btn)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(startTime);
        Intent intent = new Intent(activity, TimePickerDlgAct.class);
        // The picker is seeded from the hour*100+minute code, e.g. 1945 gives h=19, m=45, and svi
        // tells onActivityResult to update the start time.
        int[] hourMin = TimeFormatUtil.splitTimeCode(startHrMin);

        intent.putExtra("h", hourMin[0]);
        intent.putExtra("m", hourMin[1]);
        intent.putExtra("mg", 5);
        intent.putExtra("svi", R.id.time_btn);
        intent.putExtra("tt", "");
        startActivityForResult(intent, 12763);
      }
    });
    if (entryMode == 1) { // Audio profile schedule.
      findViewById(R.id.name_tv).setVisibility(View.GONE);
      findViewById(R.id.name_etv).setVisibility(View.GONE);
      findViewById(R.id.rmd_ll).setVisibility(View.GONE);
      findViewById(R.id.desc_lbl).setVisibility(View.GONE);
      findViewById(R.id.desc_etv).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.profile_lbl)).setText(getString(R.string.text_AudioProfile));
    } else {  // Group schedule.
      ((CheckBox) findViewById(R.id.rmd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          if (b == true) {
            ((Button) findViewById(R.id.rmd_time_btn)).setEnabled(true);
          } else {
            ((Button) findViewById(R.id.rmd_time_btn)).setEnabled(false);
          }
        }
      });
      ((TextView) findViewById(R.id.profile_lbl)).setText(getString(R.string.text_Group).replace(":", ""));
    }
    ((Button) findViewById(R.id.rmd_time_btn)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
        // The reminder picker is refused until battery optimisation is off; the hint dialog's
        // callback asks to turn it off and the user must press the button again.
        if (batteryOptimiserCheck.isOptimiserDisabled(activity) == false) {
          ThemeUtil.showHintDialog(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
              batteryOptimiserCheck.requestDisable(activity);
              return false;
            }
          });
          return;
        }
        // With no reminder yet, the default is startTime rounded down to a whole five-minute step
        // of epoch time, e.g. a 08:47:30 start gives 08:45 and reminderHrMin 845 in a zone offset
        // by whole five-minute steps.
        if (reminderHrMin == -1) {
          Calendar now = Calendar.getInstance();
          now.setTimeInMillis((startTime / (1000 * 60 * 5)) * (1000 * 60 * 5));
          reminderHrMin = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
          reminderTime = now.getTimeInMillis();
        }
        Intent intent = new Intent(activity, TimePickerDlgAct.class);
        int[] hourMin = TimeFormatUtil.splitTimeCode(reminderHrMin);

        intent.putExtra("h", hourMin[0]);
        intent.putExtra("m", hourMin[1]);
        intent.putExtra("mg", 5);
        intent.putExtra("svi", R.id.rmd_time_btn);
        intent.putExtra("tt", "");
        startActivityForResult(intent, 12763);
      }
    });
    // Called after the listeners so the preset start time and locked days override the defaults
    // before loadItem runs in onStart.
    readIntentExtras(getIntent());
    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Deletion only happens through deleteCallback once the dialog is confirmed.
        ConfirmDialog.showConfirmDialog(view, "?", deleteCallback, false);
      }
    });
    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveItem();
      }
    });
    // itemActions is created here, after the form is wired, and sets up the footer menu.
    setDayLabels();
    itemActions = new ScheduleItemActions();
    itemActions.initFooterMenu(activity);
  }

  private ScheduleItemActions itemActions;
  /**
   * Reads the caller's presets: hm as an hour*100+minute start time on today's date with seconds
   * zeroed, and bsu through bsa to lock weekdays.
   */
  private void readIntentExtras(Intent intent) {
    // hm is skipped only when it is explicitly -1; when it is absent the default 1 passes the test
    // and the start becomes 1200, i.e. today at 12:00.
    if (intent.getIntExtra("hm", 1) != -1) {
      startHrMin = intent.getIntExtra("hm", 1200);
      int[] a = TimeFormatUtil.splitTimeCode(startHrMin);
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.HOUR_OF_DAY, a[0]);
      cal.set(Calendar.MINUTE, a[1]);
      startTime = cal.getTimeInMillis();
    }
    // Any value other than -1 in a day flag locks that day's checkbox, whatever the value.
    if (intent.getIntExtra("bsu", -1) != -1) {
      lockDayCheckBox(R.id.sun_cb);
    }
    if (intent.getIntExtra("bmo", -1) != -1) {
      lockDayCheckBox(R.id.mon_cb);
    }
    if (intent.getIntExtra("btu", -1) != -1) {
      lockDayCheckBox(R.id.tue_cb);
    }
    if (intent.getIntExtra("bwe", -1) != -1) {
      lockDayCheckBox(R.id.wed_cb);
    }
    if (intent.getIntExtra("bth", -1) != -1) {
      lockDayCheckBox(R.id.thu_cb);
    }
    if (intent.getIntExtra("bfr", -1) != -1) {
      lockDayCheckBox(R.id.fri_cb);
    }
    if (intent.getIntExtra("bsa", -1) != -1) {
      lockDayCheckBox(R.id.sat_cb);
    }
  }
  /**
   * Shows the day as taken: ticked, greyed and disabled; saveItem neither counts nor stores
   * disabled days.
   */
  private void lockDayCheckBox(int id) {
    ((CheckBox) findViewById(id)).setEnabled(false);
    ((CheckBox) findViewById(id)).setAlpha(0.8f);
    ((CheckBox) findViewById(id)).setChecked(true);
  }
  // Returns 1 when a permission or setting still has to be granted by the user.
  private int checkRequirements() {
    boolean ok = false;
    ArrayList<ScheduleEntry> alarmSchedules = ScheduleDao.queryAlarmsByDay(-1, activity, dbHelper);
    for (ScheduleEntry alm : alarmSchedules) {
      if (ok == true)
        break;
      ok = true;
    }
    if (ok == false) {
      ArrayList<ScheduleEntry> todos = TodoDao.queryReminders(activity, dbHelper, 1);
      for (ScheduleEntry todo : todos) {
        if (ok == true)
          break;
        ok = true;
      }
    }
    if (ok == true) {
      // Each check below stops at the first unmet requirement after opening the matching settings
      // screen, prompt or dialog.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (!alarmManager.canScheduleExactAlarms()) {
          Intent intent2 = new Intent();
          intent2.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent2.setData(Uri.parse("package:"+getPackageName()));
          startActivityForResult(intent2, scheduleAlarmRequestCode);
          return 1;
        }
      }
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        // On Android 13 and later, a true result means permissions were just requested, so the
        // progress view is hidden and saving stops here.
        if (PermissionHelper.requestMissingPermissions(this, handler, 6) == true) {
          try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
          } catch (Exception ee) {}
          return 1;
        }
      }
      // Notifications switched off for the app open its notification settings with request code
      // 9999.
      if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
        try {
          findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception ee) {}
        Intent intent2 = new Intent();
        intent2.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent2.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivityForResult(intent2, 9999);
        return 1;
      }
      // Battery optimisation still on shows the hint dialog whose callback asks to disable it.
      BatteryOptimiserCheck batteryOptimiserCheck = new BatteryOptimiserCheck();
      if (batteryOptimiserCheck.isOptimiserDisabled(activity) == false) {
        ThemeUtil.showHintDialog(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
          @Override
          public boolean handleMessage(Message msg) {
            batteryOptimiserCheck.requestDisable(activity);
            return false;
          }
        });
        try {
          findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception ee) {}
        return 1;
      } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        AlarmManager alarmManager =(AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (!alarmManager.canScheduleExactAlarms()) {
          Intent alarmPermission = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
          } catch (Exception ee) {}
          activity.startActivity(alarmPermission);
          return 1;
        }
      }
    }
    return 0;
  }
  /**
   * Fills the seven day labels, indexed in the same Sunday-first order as dayCheckBoxIds and
   * dayLabelIds.
   */
  private void setDayLabels() {
    String label = "";
    for (int ii = 0; ii < dayCheckBoxIds.length; ++ii) {
      switch (ii) {
        case 0: label = activity.getString(R.string.text_weekday_Sun); break;
        case 1: label = activity.getString(R.string.text_weekday_Mon); break;
        case 2: label = activity.getString(R.string.text_weekday_Tue); break;
        case 3: label = activity.getString(R.string.text_weekday_Wed); break;
        case 4: label = activity.getString(R.string.text_weekday_Thu); break;
        case 5: label = activity.getString(R.string.text_weekday_Fri); break;
        case 6: label = activity.getString(R.string.text_weekday_Sat); break;
      }
      ((TextView) findViewById(dayLabelIds[ii])).setText(label);
    }
  }
  /**
   * Day checkboxes, Sunday first; dayLabelIds and dayNameIds are read with the same index, so all
   * three arrays must keep this order and length.
   */
  final private int[] dayCheckBoxIds = {
      R.id.sun_cb,
      R.id.mon_cb,
      R.id.tue_cb,
      R.id.wed_cb,
      R.id.thu_cb,
      R.id.fri_cb,
      R.id.sat_cb,
  };
  final private int[] dayLabelIds = {
      R.id.sun_lbl_tv,
      R.id.mon_lbl_tv,
      R.id.tue_lbl_tv,
      R.id.wed_lbl_tv,
      R.id.thu_lbl_tv,
      R.id.fri_lbl_tv,
      R.id.sat_lbl_tv,
  };
  /**
   * Database column names for the days, indexed like dayCheckBoxIds.
   */
  private final int []dayNameIds = {
      R.string.tc_sch_sun,
      R.string.tc_sch_mon,
      R.string.tc_sch_tue,
      R.string.tc_sch_wed,
      R.string.tc_sch_thu,
      R.string.tc_sch_fri,
      R.string.tc_sch_sat
  };
  private void saveItem() {
    // In group mode a ticked reminder must not be later than the start as an hour*100+minute code;
    // start 800 with reminder 815 is refused, 745 is accepted.
    if (entryMode == 0) {
      if (((CheckBox) findViewById(R.id.rmd_cb)).isChecked() == true) {
        if (reminderHrMin > startHrMin) {
          ThemeUtil.showTimedMessage(activity, activity.getString(R.string.text_Remind).replace(":", " !"));
          return;
        }
      }
    }

    // Stops at the first ticked day that is still enabled, so nChecked is only 0 or 1 and locked
    // days never satisfy the rule.
    int nChecked = 0;
    for (int ii = 0; ii < 7; ++ii) {
      final CheckBox checkBox = (CheckBox) activity.findViewById(dayCheckBoxIds[ii]);
      if (checkBox.isEnabled() == false) {
        continue;
      }
      if (true == (checkBox).isChecked()) {
        ++nChecked;
        break;
      }
    }
    if (nChecked == 0) {
      ThemeUtil.showTimedMessage(activity, activity.getString(R.string.text_DaysC).replace(":", " !"));
      return;
    }

    // Columns are named by string resources, so these resources must match the table that
    // ScheduleDao writes.
    ContentValues values = new ContentValues();
    values.put(activity.getString(R.string.tc_sch_is4audiovol), entryMode);
    String name = ((EditText) findViewById(R.id.name_etv)).getText().toString();
    if (name == null || name.isEmpty()) {
      name = "";
    }
    values.put(activity.getString(R.string.tc_sch_name), name);
    String desc = ((EditText) findViewById(R.id.desc_etv)).getText().toString();
    if (desc == null || desc.isEmpty()) {
      desc = "";
    }
    values.put(activity.getString(R.string.tc_sch_desc), desc);

    // An unticked reminder box stores -1, which loadItem reads back as no reminder.
    if (false == ((CheckBox) findViewById(R.id.rmd_cb)).isChecked()) {
      reminderHrMin = -1;
    }
    values.put(activity.getString(R.string.tc_sch_hrmin), startHrMin);
    values.put(activity.getString(R.string.tc_sch_rtcalarm_hrmin), reminderHrMin);

    values.put(activity.getString(R.string.tc_sch_profile_id), profileId);
    // Every day column is written, ticked or not (1 or 0), so an update fully replaces the stored
    // day set; a locked day belongs to the item already in that slot and is written as 0.
    // dayNameIds must stay in the same Sunday-first order as dayCheckBoxIds.
    for (int ii = 0; ii < 7; ++ii) {
      String column;
      Integer checked;
      if (true == ((CheckBox)activity.findViewById(dayCheckBoxIds[ii])).isChecked()
          && ((CheckBox)activity.findViewById(dayCheckBoxIds[ii])).isEnabled()) {
        column = activity.getString(dayNameIds[ii]);
        checked = 1;
      } else {
        column = activity.getString(dayNameIds[ii]);
        checked = 0;
      }
      values.put(column, checked);
    }
    // Insert stores the new row id in scheduleId, so saving a second time after checkRequirements
    // stops updates that row instead of adding another.
    if (scheduleId != -1) {
      ScheduleDao.update(scheduleId, values, activity, dbHelper);
    } else {
      scheduleId = ScheduleDao.insert(values, activity, dbHelper);
    }

    // The row is already written at this point; on 1 the activity stays open with alarms and
    // widget not yet refreshed until OK is pressed again.
    if (1 == checkRequirements()) return;

    // Alarms are rebuilt from the database only after all requirements pass.
    new AlarmScheduler().rescheduleAlarms(getApplicationContext());
    refreshWidget(activity);
    Intent resultIntent = new Intent();
    resultIntent.putExtra("id", scheduleId);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Fills the form. On its first run it either picks the default profile and a start time for a
   * new entry or loads the stored row; later runs only redraw the time labels, reminder button
   * state and profile button.
   */
  private void loadItem() {
    if (dbHelper == null) {
      dbHelper = new DbHelper(activity);
    }
    if (scheduleId == -1 && viewLoaded == false) {
      ContentValues values = VolumeProfileStore.getDefaultValues(activity, dbHelper);
      // A new entry needs a default profile; without one the screen cancels.
      if (values == null || values.size() == 0) {
        setResult(RESULT_CANCELED);
        finish();
        return;
      }
      originalProfileId = values.getAsLong(getString(R.string.tc_id));
      profileId = values.getAsLong(getString(R.string.tc_id));
      // With no preset time the start is two minutes from now with seconds zeroed; at 09:58:40 it
      // becomes 10:00 and startHrMin 1000, and at 23:59 it rolls to 00:01, code 1.
      if (startTime == -1) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.MINUTE, 2);
        startHrMin = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
        startTime = cal.getTimeInMillis();
      }
    }
    if (scheduleId != -1 && viewLoaded == false) {
      ContentValues values = ScheduleDao.loadValues(scheduleId, activity, dbHelper);
      if (values != null && values.size() > 0) {
        ((EditText) findViewById(R.id.name_etv)).setText(values.getAsString(activity.getString(R.string.tc_sch_name)));
        ((EditText) findViewById(R.id.desc_etv)).setText(values.getAsString(activity.getString(R.string.tc_sch_desc)));
        startHrMin = values.getAsInteger(activity.getString(R.string.tc_sch_hrmin));
        // A stored -1 means no reminder and leaves the reminder box unticked below.
        reminderHrMin = values.getAsInteger(activity.getString(R.string.tc_sch_rtcalarm_hrmin));
        Calendar cal = Calendar.getInstance();
        int[] a = TimeFormatUtil.splitTimeCode(startHrMin);
        cal.set(Calendar.HOUR_OF_DAY, a[0]);
        cal.set(Calendar.MINUTE, a[1]);
        // Both times are placed on today's date; reminderTime falls back to the start when there
        // is no reminder.
        reminderTime = startTime = cal.getTimeInMillis();
        if (reminderHrMin != -1) {
          a = TimeFormatUtil.splitTimeCode(reminderHrMin);
          cal.set(Calendar.HOUR_OF_DAY, a[0]);
          cal.set(Calendar.MINUTE, a[1]);
          reminderTime = cal.getTimeInMillis();
          ((CheckBox) findViewById(R.id.rmd_cb)).setChecked(true);
        } else {
          ((CheckBox) findViewById(R.id.rmd_cb)).setChecked(false);
        }

        setDayChecks(values);

        // The stored profile becomes both the current and the original one, which the 17392 branch
        // of onActivityResult compares against.
        profileId = originalProfileId = values.getAsLong(activity.getString(R.string.tc_sch_profile_id));
      }
    }
    ((TextView) findViewById(R.id.time_btn)).setText(TimeFormatUtil.formatTimeCode(activity, startHrMin));
    // The reminder label shows - whenever reminderHrMin is -1.
    if (reminderHrMin != -1) {
      ((TextView) findViewById(R.id.rmd_time_btn)).setText(TimeFormatUtil.formatTimeCode(activity, reminderHrMin));
    } else {
      ((TextView) findViewById(R.id.rmd_time_btn)).setText("-");
    }
    if (((CheckBox) findViewById(R.id.rmd_cb)).isChecked() == true) {
      ((Button) findViewById(R.id.rmd_time_btn)).setEnabled(true);
    } else {
      ((Button) findViewById(R.id.rmd_time_btn)).setEnabled(false);
    }
    // viewLoaded is set last so that a finish() in the new-entry branch leaves it false.
    showProfileButton();
    viewLoaded = true;
  }
  /**
   * Redraws both time buttons from the epoch values rather than the codes; a reminderTime of -1
   * shows -.
   */
  private void updateTimeButtons() {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(startTime);
    ((Button) findViewById(R.id.time_btn)).setText(TimeFormatUtil.formatCalendarTime(getApplicationContext(), now));
    if (reminderTime != -1) {
      now.setTimeInMillis(reminderTime);
      ((Button) findViewById(R.id.rmd_time_btn)).setText(TimeFormatUtil.formatCalendarTime(getApplicationContext(), now));
    } else {
      ((Button) findViewById(R.id.rmd_time_btn)).setText("-");
    }
  }
  /**
   * Ticks each day whose column holds 1 and unticks the others, using the shared Sunday-first
   * index.
   */
  private void setDayChecks(ContentValues values) {
    for (int ii = 0; ii < dayCheckBoxIds.length; ++ii) {
      if (values.getAsInteger(activity.getString(dayNameIds[ii])) == 1) {
        ((CheckBox) findViewById(dayCheckBoxIds[ii])).setChecked(true);
      } else {
        ((CheckBox) findViewById(dayCheckBoxIds[ii])).setChecked(false);
      }
    }
  }
  /**
   * Replaces the contents of vol_profile_btn_ll with a cell showing the selected profile's name
   * and colour; nothing is drawn when profileId is -1 or the profile no longer loads.
   */
  private void showProfileButton() {
    if (profileId != -1) {
      ContentValues values = VolumeProfileStore.getValuesById(profileId, activity, dbHelper);
      if (values != null && values.size() > 0) {
        final ScheduleCellView profileButton = new ScheduleCellView(activity, profileId,
            ThemeUtil.getScreenWidth(activity),
            activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height),
            values.getAsInteger(activity.getString(R.string.tc_vp_color_b)),
            values.getAsInteger(activity.getString(R.string.tc_vp_color_b)),
            R.drawable.absence_cal_cell_emp_off_selector,
            values.getAsString(activity.getString(R.string.tc_vp_name)),
            false, 0);
        LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout) findViewById(R.id.vol_profile_btn_ll)).removeAllViews();
        ((LinearLayout) findViewById(R.id.vol_profile_btn_ll)).addView(profileButton, lprms);
        profileButton.setClickable(true);
        profileButton.setText(values.getAsString(activity.getString(R.string.tc_vp_name)));
        profileButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The picker passes the chosen profile id as a Long in obj; a null obj keeps the
            // current profile, and a chosen one only redraws the form because viewLoaded is true.
            ProfilePicker.showProfilePicker(entryMode, activity, view, dbHelper, new Handler.Callback() {
              @Override
              public boolean handleMessage(Message message) {
                if (message.obj == null) {
                  return false;
                }
                profileId = (Long) message.obj;
                loadItem();
                return false;
              }
            });
          }
        });
      }
    }
  }

  /**
   * Tells every placed ListWidgetProvider widget that its list data changed, so the list re-reads
   * the schedule after a save or delete.
   */
  void refreshWidget(Context context) {
    Context acontext = context.getApplicationContext();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(acontext);
    ComponentName thisWidget = new ComponentName(acontext, ListWidgetProvider.class);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listv);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (lifecycleHelper != null) {
      lifecycleHelper.destroy();
    }
    if (dbHelper != null) {
      dbHelper.close();
    }
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
      case KeyEvent.KEYCODE_BACK:
        finish();
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  @Override
  protected void onPause() {
    super.onPause();
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
    if (lifecycleHelper != null) {
      lifecycleHelper.pause();
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults) == 0) return;
    if (requestCode == 3894) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivityForResult(settingsIntent, 9999);
      }
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
    if (dbHelper == null) {
      dbHelper = new DbHelper(activity);
    }
    if (lifecycleHelper != null) {
      lifecycleHelper.resume();
    }
  }
  @Override
  protected void onStart() {
    super.onStart();
    if (TrialChecker.isAdbTrialValid(activity) == false) {
      findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.adViewContainer).setVisibility(View.GONE);
    }
    if (dbHelper == null) {
      dbHelper = new DbHelper(activity);
    }
    loadItem();
  }
}
