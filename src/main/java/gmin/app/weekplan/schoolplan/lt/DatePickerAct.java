/*
 * Shows a month of day buttons as a Monday-first grid and returns the tapped date to the calling
 * activity as a result. onCreate reads the preselected date from the "y", "m" and "d" extras into
 * the current fields and displCal, and wires the month arrows and the today button. onStart, and
 * each month shift, call buildMonthGrid, which redraws the whole grid from displCal. A day tap or
 * the today button puts the chosen date, the "svi" extra and the original date into a RESULT_OK
 * intent and finishes.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import schedule.ui.IndexedButton;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import java.util.Calendar;

public class DatePickerAct extends Activity {

  Activity myActivity = this;
  /**
   * Month being shown; the grid code reads only its year and month, and shiftMonth moves it one
   * month at a time.
   */
  Calendar displCal = Calendar.getInstance();
  /**
   * Comma-separated weekdays drawn with the enabled look, 1 for Monday through 7 for Sunday; see
   * isEnabledDay.
   */
  String enabledDayList = "1,2,3,4,5,6,7";
  int currentYear;
  int currentMonth;
  /**
   * Starts at -1 so that no grid cell matches the marked date when no date was passed in, since a
   * day of month is never -1.
   */
  int currentDay = -1;

  Handler handler = new Handler();
  int X_SPARE = 0;
  
  /**
   * Static defaults that onCreate replaces with theme colours, so every instance shares the last
   * resolved values.
   */
  static int WHITE_COLOR = 0xFFFFFFFF;
  static int RED_COLOR = 0xFFFF5555;

  /**
   * Adds one spacer row holding a single blank button, but only for months with fewer than six
   * week rows. The spacer is full height for a 4-week month and half height otherwise. Because it
   * is called once above and once below the days, a 4-week month gets 4 + 2 = 6 row heights and a
   * 5-week month gets 5 + 0.5 + 0.5 = 6, so the dialog keeps one height.
   */
  private void addBlankRow(int count, TableLayout tlayout, LayoutParams tparams, TableRow.LayoutParams rowparams3, TableRow.LayoutParams rowparams5,
      int m) {
    if (count < 6) {
      TableRow trow = new TableRow(getApplicationContext());
      trow.setPadding(m, m, m, m);
      IndexedButton dayButton;
      dayButton = new IndexedButton(getApplicationContext(), 1, 1, 1);
      ThemeUtil.setTextStyle(myActivity, dayButton, R.style.dataForm_labelStyle);
      // The alpha byte of this ARGB value is zero, so the spacer draws no visible background.
      dayButton.setBackgroundColor(0x112233);
      dayButton.setPadding(0, 0, 0, 0);
      if (count == 4)
        trow.addView(dayButton, rowparams3);
      else
        trow.addView(dayButton, rowparams5);
      tlayout.addView(trow, tparams);
    }

  }

  private boolean shiftMonth(View v) {
    // Any view other than the left arrow moves the month forward.
    int step = v.getId() == R.id.date_arr_left ? -1 : 1;
    Calendar cl = Calendar.getInstance();
    cl.setTimeInMillis(displCal.getTimeInMillis());
    cl.add(Calendar.MONTH, step);
    // The step is tried on a copy first, so a refused move leaves displCal, the title and the grid
    // unchanged.
    if (cl.get(Calendar.YEAR) < 1970 || cl.get(Calendar.YEAR) > 2100) {
      return false;
    }
    displCal.add(Calendar.MONTH, step);
    ((TextView) findViewById(R.id.top_center_tv)).setText(TimeFormatUtil.formatMonthAbbrev(displCal)
        + " " + displCal.get(Calendar.YEAR));
    buildMonthGrid();
    // Both paths return false, and the click listeners ignore the value.
    return false;
  }

  /**
   * Counts the grid rows the displayed month needs, stepping day by day from the Monday on or
   * before the 1st until the month ends. For example, a 31-day month whose 1st is a Sunday starts
   * 6 cells in, and its last day is cell 36. Rows are added at cells 7, 14, 21, 28 and 35, giving
   * 6. A 28-day February starting on Monday gives 4.
   */
  private int countWeeks() {
    Calendar cl = Calendar.getInstance();
    cl.set(Calendar.YEAR, displCal.get(Calendar.YEAR));
    cl.set(Calendar.MONTH, displCal.get(Calendar.MONTH));
    cl.set(Calendar.DAY_OF_MONTH, 1);
    cl.set(Calendar.HOUR_OF_DAY, 1);

    // Weekday of the 1st. The first cell with this weekday, counting from the Monday, is the 1st
    // itself.
    int days = cl.get(Calendar.DAY_OF_WEEK);
    while (cl.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      cl.add(Calendar.DATE, -1);
    }
    int weeks = 1;
    boolean ignoreWeek = true;
    // The 52-step cap covers the longest case, 6 leading cells plus 31 days; the break when the
    // month changes after the 1st ends the loop sooner.
    for (int count = 0; count < 52; count++) {
      if (cl.get(Calendar.DAY_OF_WEEK) == days)
        ignoreWeek = false;
      if (count % 7 == 0 && count > 0)
        weeks++;
      int month = cl.get(Calendar.MONTH);
      cl.add(Calendar.DATE, +1);
      if (ignoreWeek == false && cl.get(Calendar.MONTH) != month)
        break;
    }
    return weeks;
  }

  /**
   * Rebuilds the grid from scratch: a weekday header row, an optional spacer, one row per week
   * with a button per day up to the month's last day, and an optional trailing spacer. It repeats
   * countWeeks' walk so that the rows it draws match the count used for the spacers.
   */
  private void buildMonthGrid() {

    final int m = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
    // Side margin of each cell, for example 10 px becomes 16.
    final int m2 = (int) (m * 1.6f);
    // LayoutParams m tabeliui
    LayoutParams tparams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    tparams.setMargins(0, 0, 0, 0);// lt, tp, rt, bt
    TableRow.LayoutParams rowparams3 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rowparams3.setMargins(m2, 0, m2, 0);// lt, tp, rt, bt
    rowparams3.height = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
    rowparams3.width = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

    // half-height row used as a spacer
    TableRow.LayoutParams rowparams5 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rowparams5.setMargins(m2, 0, m2, 0);// lt, tp, rt, bt
    rowparams5.height = (int) (this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
    rowparams5.width = this.getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

    // -------------------
    TableLayout tlayout = (TableLayout) findViewById(R.id.month_days_table);
    tlayout.setPadding(this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
        this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
      this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
      this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
    );
    // Runs on every onStart and every month shift, so without clearing the old rows would stack
    // under the new ones.
    tlayout.removeAllViews();

    // -------------------
    Calendar today = Calendar.getInstance();
    int todyear = today.get(Calendar.YEAR);
    int todmon = today.get(Calendar.MONTH);
    int todday = today.get(Calendar.DATE);

    // ----------------------
    TextView tv1;
    // The calendar used to read today's date is reused from here on as the walking cursor, after
    // today's fields have been saved.
    today.set(Calendar.YEAR, displCal.get(Calendar.YEAR));
    today.set(Calendar.MONTH, displCal.get(Calendar.MONTH));
    today.set(Calendar.DATE, 1);
    today.set(Calendar.HOUR_OF_DAY, 1);

    int days = today.get(Calendar.DAY_OF_WEEK);
    TableRow trow = new TableRow(getApplicationContext());
    // weekday header row, starting on Monday
    today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    for (int count = 0; count < 7; count++) {
      tv1 = new TextView(getApplicationContext());
      ThemeUtil.setTextStyle(myActivity, tv1, R.style.dataForm_labelStyle);
      tv1.setContentDescription("dy" + count);
      tv1.setPadding(X_SPARE, 0, X_SPARE, 0);
      // Sunday's header label uses the theme's red colour; the other days use white.
      tv1.setTextColor(today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? RED_COLOR : WHITE_COLOR);
      tv1.setGravity(Gravity.CENTER);
      switch (today.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Mon));
        break;
      case Calendar.TUESDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Tue));
        break;
      case Calendar.WEDNESDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Wed));
        break;
      case Calendar.THURSDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Thu));
        break;
      case Calendar.FRIDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Fri));
        break;
      case Calendar.SATURDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Sat));
        break;
      case Calendar.SUNDAY:
        tv1.setText(myActivity.getString(R.string.text_weekday_Sun));
        break;
      }
      today.add(Calendar.DATE, +1);
      trow.addView(tv1, rowparams3);
    }
    tlayout.addView(trow, tparams);

    // weeks = kiek eiluciu
    int weeks = countWeeks();
    // countWeeks never returns more than 6, so this is false only for six-week months.
    if (weeks < 6) {
      addBlankRow(weeks, tlayout, tparams, rowparams3, rowparams5, m);
    }

    today.set(Calendar.YEAR, displCal.get(Calendar.YEAR));
    today.set(Calendar.MONTH, displCal.get(Calendar.MONTH));
    today.set(Calendar.DATE, 1);
    today.set(Calendar.HOUR_OF_DAY, 1);

    // Backs up to the Monday that opens the first week row; the days before the 1st become blank
    // cells.
    while (today.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      today.add(Calendar.DATE, -1);
    }
    boolean ignoreRest = true;
    // Same walk as countWeeks. ignoreRest stays true until the 1st is reached, and the loop ends
    // on the day after the month's last day, so no cells follow the last day.
    for (int count = 0; count < 52; count++) {
      if (today.get(Calendar.DAY_OF_WEEK) == days)
        ignoreRest = false;
      // Each 7 cells the finished row is added and a new one begins; the final, possibly partial,
      // row is added after the loop.
      if (count % 7 == 0) {
        if (count > 0)
          tlayout.addView(trow, tparams);
        trow = new TableRow(getApplicationContext());
        trow.setPadding(m, m, m, m);
      }
      IndexedButton dayButton;
      dayButton = new IndexedButton(getApplicationContext(), today.get(Calendar.YEAR),
          today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
      ThemeUtil.setTextStyle(myActivity, dayButton, R.style.dataForm_labelStyle);
      dayButton.setTextColor(0xFFFFFFFF);
      dayButton.setPadding(0, 0, 0, 0);
      // cells before the first day of the month stay blank
      if (ignoreRest == false) {
        dayButton.setTextColor(0xFFFFFFFF);
        // Compared with the date saved before the cursor was reused, so the highlight follows the
        // real today whichever month is shown.
        boolean isToday = (today.get(Calendar.YEAR) == todyear
            && today.get(Calendar.MONTH) == todmon && today.get(Calendar.DAY_OF_MONTH) == todday);
        // currentMonth is zero-based, like Calendar.MONTH, as onCreate reads it.
        boolean markedDate = (today.get(Calendar.YEAR) == this.currentYear
            && today.get(Calendar.MONTH) == this.currentMonth && today.get(Calendar.DAY_OF_MONTH) == this.currentDay);
        if (isEnabledDay(today.get(Calendar.DAY_OF_WEEK))) {
          // ENABLED TODAY/STD VIEW: BACK, FORE/TXT COLORS
          if (isToday) {
            dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerToday_drawable));
            dayButton.setTextColor(ThemeUtil.resolveColor(myActivity, R.attr.datePickerTDtextColor));
            dayButton.setTypeface(null, Typeface.BOLD);
          } else {
            dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerDay_drawable));
            dayButton.setTextColor(ThemeUtil.resolveColor(myActivity, R.attr.textWhiteColor));
          }
        } else {
          // DISABLED TODAY/STD VIEW: BACK, FORE/TXT COLORS
          if (isToday) {
            dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerDisabledToday_drawable));
            dayButton.setTextColor(ThemeUtil.resolveColor(myActivity, R.attr.datePickerTDtextColor));
            dayButton.setTypeface(null, Typeface.BOLD);
          } else {
            dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerDisabledDay_drawable));
            dayButton.setTextColor(ThemeUtil.resolveColor(myActivity, R.attr.textWhiteColor));
          }
        }

        if (markedDate) { // MARKED DATE: BACK, FORE/TXT COLORS
          dayButton.setTextColor(ThemeUtil.resolveColor(myActivity, R.attr.textRedColor2));
          dayButton.setTypeface(null, Typeface.BOLD);
          // A cell that is both today and the marked date keeps the today background and only
          // takes the marker's red bold text.
          if (isToday == false) {// today mode first
            if (isEnabledDay(today.get(Calendar.DAY_OF_WEEK)))
              dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerMarker1_drawable));
            else
              dayButton.setBackgroundResource(ThemeUtil.resolveResourceId(myActivity, R.attr.datePickerDisabledMarker1_drawable));
          }
        }
        // Only cells from the 1st onward get a listener, so the blank leading cells do nothing
        // when tapped.
        dayButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            Intent resultIntent = new Intent();
            // Passes the caller's "svi" value back, with -1 if it was missing.
            resultIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
            IndexedButton s = (IndexedButton) v;
            // The picked date is read back from the button's gridRow, gridCol and gridSlot fields.
            resultIntent.putExtra("y", s.gridRow);
            resultIntent.putExtra("m", s.gridCol);
            resultIntent.putExtra("d", s.gridSlot);
            // The date the picker was opened with is sent back beside the new one.
            resultIntent.putExtra("fy", currentYear);
            resultIntent.putExtra("fm", currentMonth);
            resultIntent.putExtra("fd", currentDay);
            setResult(Activity.RESULT_OK, resultIntent);
            closeActivity();
          }
        });
      } else
        dayButton.setBackgroundColor(0x112233);
      dayButton.setGravity(Gravity.CENTER);
      if (ignoreRest == false)
        dayButton.setText("" + today.get(Calendar.DAY_OF_MONTH));
      trow.addView(dayButton, rowparams3);
      int month = today.get(Calendar.MONTH);
      today.add(Calendar.DATE, +1);
      if (ignoreRest == false && today.get(Calendar.MONTH) != month)
        break;
    }
    // Adds the last week row, which the loop exits without adding.
    tlayout.addView(trow, tparams);
    if (weeks < 6) {
      addBlankRow(weeks, tlayout, tparams, rowparams3, rowparams5, m);
    }
    tlayout.refreshDrawableState();
  }

  /**
   * Converts Calendar's Sunday-first weekday into the list's Monday-based numbers by treating
   * Sunday as 8 and subtracting one. For example, MONDAY (2) matches entry 1 and SUNDAY (1 becomes
   * 8) matches entry 7.
   */
  private boolean isEnabledDay(int dayOfWeek) {
    if (enabledDayList.length() == 0)
      return false;// all cells disabled
    String parts[] = enabledDayList.split(",");
    boolean isOK = false;
    for (String match : parts) {
      // Each entry must be a plain integer, or parseInt throws NumberFormatException.
      int val = Integer.parseInt(match);
      // from MON to MON+6
      if (dayOfWeek == Calendar.SUNDAY)
        dayOfWeek = 8;
      if (val == dayOfWeek - 1) { // 1=mon, offset zero -6
        isOK = true;
        break;
      }
    }
    return isOK;
  }

  
  
  private void closeActivity() {
    myActivity.finish();
  }
  
  //============ L I F E - C Y C L E ====================================
  @Override
  protected void onCreate(Bundle d) {
    super.onCreate(d);
    ThemeUtil.applyDialogTheme(myActivity);
    
    // Overwrites the shared static colours with the theme's values before any grid is drawn.
    WHITE_COLOR  = ThemeUtil.resolveColor(myActivity, R.attr.textWhiteColor);
    RED_COLOR  = ThemeUtil.resolveColor(myActivity, R.attr.textRedColor);
    
    // Android requires window features to be requested before setContentView adds content.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.date_picker_act);

    // Without a usable "svi" extra, the title and the arrow and today listeners are never set up,
    // but onStart still draws the grid for the current month.
    if (getIntent().hasExtra("svi") == false)
      return;

    if (getIntent().getIntExtra("svi", -1) == -1)
      return;

    Intent intent = getIntent();
    this.currentYear = intent.getIntExtra("y", -1);
    this.currentMonth = intent.getIntExtra("m", -1);
    this.currentDay = intent.getIntExtra("d", -1);

    // The preset is applied only when all three extras are present; otherwise displCal stays on
    // the current date.
    if (currentYear != -1 && currentMonth != -1 && currentDay != -1) {
      displCal.set(Calendar.SECOND, 0);
      displCal.set(Calendar.MINUTE, 0);
      displCal.set(Calendar.HOUR_OF_DAY, 1);
      displCal.set(Calendar.YEAR, currentYear);
      displCal.set(Calendar.MONTH, currentMonth); // nuo nulio
      displCal.set(Calendar.DAY_OF_MONTH, currentDay);
    }
    ((TextView) findViewById(R.id.top_center_tv)).setText(TimeFormatUtil.formatMonthAbbrev(displCal)
        + " " + displCal.get(Calendar.YEAR));
    findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        shiftMonth(v);
      }
    });
    findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        shiftMonth(v);
      }
    });

    // Returns the device's current date straight away, whatever month is shown.
    findViewById(R.id.go_today_btn).setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
        resultIntent.putExtra("y", cal.get(Calendar.YEAR));
        resultIntent.putExtra("m", cal.get(Calendar.MONTH));
        resultIntent.putExtra("d", cal.get(Calendar.DATE));
        resultIntent.putExtra("fy", currentYear);
        resultIntent.putExtra("fm", currentMonth);
        resultIntent.putExtra("fd", currentDay);
        setResult(Activity.RESULT_OK, resultIntent);
        closeActivity();
      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The grid is rebuilt each time the activity becomes visible, which also covers the first
    // display after onCreate.
    buildMonthGrid();
  }
}
