package gmin.app.weekplan.schoolplan.lt.tdl2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.ActEditToDoEntry;
import gmin.app.weekplan.schoolplan.lt.ActSetTodoListOrder;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine;

import app.todolist.TodoItemState;
import app.todolist.TodoListAdapter;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleItemActions;
import schedule.ui.OptionsMenuPopup;
import schedule.ui.PopupDialogHelper;
import schedule.ui.ThemeUtil;
import schedule.ui.TodoDao;

import java.util.ArrayList;
import java.util.Calendar;

public class ActToDoList2 extends Activity {

    /**
     * Request code used when the options menu opens the timeline screen.
     */
    private final int timelineRequestCode = 23037;
    /**
     * Reference to this activity for use inside the anonymous callbacks and runnables below, where
     * this would name the inner object.
     */
    private Activity activity = this;
    /**
     * Created in onCreate on the main thread, so runnables posted to it touch views on the UI
     * thread even when RefreshTask posts them from its background thread.
     */
    Handler handler = null;
    private boolean fromShortcut = false;

    /**
     * Resolved from theme attributes in onCreate; being static, they hold the values from the most
     * recently created instance and are shared by every instance.
     */
    static int textColorD1;
    static int textColorD2;
    static int textColorD4;
    static int textColorR7;
    static int textOrangeColor;
    static int textLightPurpleColor;
    static int textWhiteColor;
    static int textOrangeAltColor;
    static int textColorR1, textColorR2, textColorR3, textColorR4, textColorR5, textColorR6, textColorTrd;

    private ScheduleItemActions footerMenu;

    /**
     * Query window in milliseconds. When listLimit is 6, rangeStart is -1 and rangeEnd is
     * Long.MAX_VALUE.
     */
    long rangeStart;
    long rangeEnd;
    /**
     * 2 shows only open entries and 3 shows all; the defaults here match the preference defaults
     * read in onCreate.
     */
    int viewFilter = 3;
    /**
     * Window code: 1 today, 2 yesterday through tomorrow, 3 six days back through seven ahead, 4 a
     * month each way, 6 no limit.
     */
    int listLimit = 6;
    /**
     * Column count for adjustColumnWidths; any value of zero or below makes that method return at
     * once.
     */
    int visibleColumns = -1;
    /**
     * Id of the entry okCallback deletes on confirmation; -1 means none is pending, and it is
     * reset to -1 after each confirmation.
     */
    long pendingDeleteId = -1;

    /**
     * Preference file and keys under which updateIcons stores viewFilter and listLimit and
     * onCreate restores them.
     */
    String prefsName = "tdp";
    String viewFilterKey = "vm";
    String listLimitKey = "lm";
    boolean reloading = false;

    /**
     * Handles clicks from the options popup and its sub-popups, with the clicked view id in arg1.
     * The list-length and data entries open a second popup that reports back to this same
     * callback, so picking limit_in7days there sets listLimit to 3 and refreshes. Every branch
     * returns true.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int item = message.arg1;
            switch (item) {
                case R.id.act_opt_history: {
                    Intent intent = new Intent(activity, ActTimeLine.class);
                    startActivityForResult(intent, timelineRequestCode);
                }
                break;
                case R.id.todoOrder_btn:
                    // Opens the ordering screen with its own request code; the list is reloaded on
                    // return because onResume calls refresh.
                    startActivityForResult(new Intent(activity.getApplicationContext(), ActSetTodoListOrder.class), 14564);
                    break;
                case R.id.what_open_only:
                    viewFilter = 2;
                    refresh();
                    break;
                case R.id.what_all:
                    viewFilter = 3;
                    refresh();
                    break;
                case R.id.listLength_btn:
                    PopupDialogHelper.showPopupMenu(activity, menuCallback, R.layout.todo_limit_dlg,
                            new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all},
                            activity.getString(R.string.text_Limit), findViewById(R.id.menu_btn));
                    break;
                case R.id.limit_today:
                    listLimit = 1;
                    refresh();
                    break;
                case R.id.limit_in2days:
                    listLimit = 2;
                    refresh();
                    break;

                case R.id.limit_in7days:
                    listLimit = 3;
                    refresh();
                    break;
                case R.id.limit_inMonth:
                    listLimit = 4;
                    refresh();
                    break;
                case R.id.limit_all:
                    listLimit = 6;
                    refresh();
                    break;
                case R.id.what2show_btn:
                    PopupDialogHelper.showPopupMenu(activity, menuCallback, R.layout.todo_what_dlg,
                            new int[]{R.id.what_open_only, R.id.what_all}, activity.getString(R.string.text_Data), findViewById(R.id.menu_btn));
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Runs computeRange off the main thread. The returned 1 and the empty pre and post hooks carry
     * no work, so hiding the overlay and loading happen through hideProgressThenLoad instead.
     */
    class RefreshTask extends AsyncTask<Void, Void, Integer> {
        public RefreshTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            computeRange();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer param) {
        }
    }

    /**
     * Called from computeRange on the background thread, so the view change and loadTasks are
     * posted to the main-thread handler rather than run directly.
     */
    private void hideProgressThenLoad() {
        handler.post(new Runnable() {
            public void run() {
                RelativeLayout progressBar = (RelativeLayout) activity.findViewById(R.id.running_circle_progress_rl);
                progressBar.setVisibility(View.GONE);
                loadTasks();
            }
        });
    }

    /**
     * Confirmation callback: on ok_btn it deletes the entry in pendingDeleteId, if one is set,
     * with a short-lived DbHelper, then clears the id and reloads. It returns false for every id.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int item = message.arg1;
            switch (item) {
                case R.id.ok_btn:
                    if (pendingDeleteId != -1) {
                        DbHelper dbHelper = new DbHelper(getApplicationContext());
                        TodoDao.deleteById(pendingDeleteId, activity, dbHelper);
                        dbHelper.close();
                    }
                    pendingDeleteId = -1;
                    refresh();
                    break;
                default:
                    return false;
            }
            return false;
        }
    };

    /**
     * Sets rangeEnd to 23:58:00 one week after the picked day, ignoring years outside 1971 to
     * 2100; a picked Monday gives the following Monday at 23:58:00. The month arrives zero-based
     * from DatePicker, which matches Calendar.MONTH.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int y, int m, int d) {
            if (y < 1971 || y > 2100) return;
            Calendar x = java.util.Calendar.getInstance();
            x.set(Calendar.YEAR, y);
            x.set(Calendar.MONTH, m);
            x.set(Calendar.DAY_OF_MONTH, d);
            x.set(Calendar.SECOND, 0);
            x.set(Calendar.MINUTE, 58);
            x.set(Calendar.HOUR_OF_DAY, 23);
            x.add(java.util.Calendar.WEEK_OF_YEAR, 1);
            rangeEnd = x.getTimeInMillis();
        }
    };

    /**
     * Anchors both bounds at today's midnight plus one second, then moves the start back and the
     * end forward: 1 today to tomorrow, 2 yesterday to the day after tomorrow, 3 six days back to
     * seven ahead, 4 one month each way. For listLimit 3 on day D, rangeStart is D-6 at 00:00:01
     * and rangeEnd is D+7 at 00:00:01. Code 6 removes both bounds, and any other code leaves both
     * at today. It ends by calling hideProgressThenLoad.
     */
    private void computeRange() {
        Calendar x = java.util.Calendar.getInstance();
        x.set(Calendar.MINUTE, 0);
        x.set(Calendar.HOUR_OF_DAY, 0);
        x.set(Calendar.SECOND, 5);
        long today = x.getTimeInMillis();
        Calendar c = java.util.Calendar.getInstance();
        c.set(Calendar.SECOND, 1);
        c.setTimeInMillis(today);
        c.set(Calendar.SECOND, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        if (listLimit == 1) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 0); // today
        } else if (listLimit == 2) {
            c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        } else if (listLimit == 3) {
            c.add(java.util.Calendar.DAY_OF_MONTH, -6);
        } else if (listLimit == 4) {
            c.add(java.util.Calendar.MONTH, -1);
        }
        rangeStart = c.getTimeInMillis();
        if (listLimit == 6) rangeStart = -1;

        // Resets c to today's midnight before shifting forward, since c still holds the shifted
        // start.
        c.setTimeInMillis(today);
        c.set(Calendar.SECOND, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        if (listLimit == 1) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        } else if (listLimit == 2) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 2);
        } else if (listLimit == 3) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
        } else if (listLimit == 4) {
            c.add(java.util.Calendar.MONTH, 1);
        }
        rangeEnd = c.getTimeInMillis();
        if (listLimit == 6) rangeEnd = Long.MAX_VALUE;

        hideProgressThenLoad();
    }

    private ArrayList<TodoItemState> tasks = new ArrayList<>();

    private RecyclerView rowsRecyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The adapter keeps a reference to this same tasks list. The list is therefore cleared and
     * refilled in place rather than replaced, and notifyDataSetChanged redraws it. The adapter is
     * built on every load so that a changed filter and list limit reach it.
     */
    private void loadTasks() {
        tasks.clear();
        DbHelper dbHelper = new DbHelper(getApplicationContext());
        int i = 0;
        // The last argument is true only for the open-only filter; computeRange's -1 and
        // Long.MAX_VALUE are passed as they are for the no-limit setting. Inserting at i++ keeps
        // the query's order.
        for (TodoItemState m : TodoDao.queryDueBetween(activity, dbHelper, this.rangeStart, this.rangeEnd, viewFilter == 2)) {
            tasks.add(i++, m);
        }
        adapter = new TodoListAdapter(this, dbHelper, tasks, viewFilter, listLimit);
        rowsRecyclerView.setAdapter(adapter);
        dbHelper.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Recomputes row widths when the system delivers a configuration change to this activity
     * instead of recreating it.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustColumnWidths();
    }

    /**
     * Gives each LinearLayout child of text_rows_ll a minimum width of the screen width less 1.5
     * per visible column; 1080 wide with 4 columns gives 1074. It returns early when no column
     * count is set or the result is 10 or less, and it leaves children of other types alone.
     */
    private void adjustColumnWidths() {
        if (visibleColumns <= 0) return;
        int minWidth = (int) (ThemeUtil.getScreenWidth(activity) - 1.5F * visibleColumns);
        if (minWidth <= 10) return;

        for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).getChildCount(); i++) {
            if (((LinearLayout) activity.findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).getChildAt(i);
                if (minWidth > 10) ll.setMinimumWidth(minWidth);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On every start, stores false under alen in the preferences file named after the package.
        SharedPreferences pref = this.getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("alen", false);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before its attributes are resolved into colors and before the
        // layout is inflated.
        ThemeUtil.applyTheme(activity);

        textColorD1 = ThemeUtil.resolveColor(activity, R.attr.textColor_d1);
        textColorD2 = ThemeUtil.resolveColor(activity, R.attr.textColor_d2);
        textColorD4 = ThemeUtil.resolveColor(activity, R.attr.textColor_d4);
        textColorR7 = ThemeUtil.resolveColor(activity, R.attr.textColor_r7);
        textOrangeColor = ThemeUtil.resolveColor(activity, R.attr.textOrangeColor);
        textLightPurpleColor = ThemeUtil.resolveColor(activity, R.attr.textLightPurpleColor);
        textWhiteColor = ThemeUtil.resolveColor(activity, R.attr.textWhiteColor);
        textOrangeAltColor = ThemeUtil.resolveColor(activity, R.attr.textOrangeColor);
        textColorR1 = ThemeUtil.resolveColor(activity, R.attr.textColor_r1);
        textColorR2 = ThemeUtil.resolveColor(activity, R.attr.textColor_r2);
        textColorR3 = ThemeUtil.resolveColor(activity, R.attr.textColor_r3);
        textColorR4 = ThemeUtil.resolveColor(activity, R.attr.textColor_r4);
        textColorR5 = ThemeUtil.resolveColor(activity, R.attr.textColor_r5);
        textColorR6 = ThemeUtil.resolveColor(activity, R.attr.textColor_r6);
        textColorTrd = ThemeUtil.resolveColor(activity, R.attr.textColor_trd);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_tasks_act2);

        // Only an scs extra equal to 1 sets fromShortcut; other values or a missing extra leave it
        // false.
        if (getIntent() != null) {
            int ss = getIntent().getIntExtra("scs", 0);
            if (ss == 1) {
                fromShortcut = true;
            }
        }

        handler = new Handler();

        reloading = false;

        // Restores the last saved filter and limit; on any failure the field defaults 3 and 6
        // stay.
        try {
            SharedPreferences pref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            viewFilter = pref.getInt(viewFilterKey, 3);
            listLimit = pref.getInt(listLimitKey, 6);
        } catch (Exception e) {
        }

        final ImageButton refreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });

        // Closes the screen and always reports RESULT_CANCELED with an empty intent.
        View b = findViewById(R.id.ok_btn);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        // Opens the entry editor without a request code; the new entry appears because onResume
        // refreshes the list when this screen returns to the front.
        View bc = findViewById(R.id.create_btn);
        bc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(activity, ActEditToDoEntry.class);
                startActivity(i);
            }
        });

        View button = findViewById(R.id.menu_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new OptionsMenuPopup().show(activity, menuCallback);
            }
        });

        // Only the layout manager is set here. The adapter is attached on each loadTasks.
        layoutManager = new LinearLayoutManager(this);

        rowsRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        rowsRecyclerView.setLayoutManager(layoutManager);

        footerMenu = new ScheduleItemActions();
        footerMenu.initFooterMenu(activity);
    }

    /**
     * Shows the custom popup instead of a system menu; returning false keeps the system from
     * displaying the empty Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new OptionsMenuPopup().show(activity, menuCallback);
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on each resume so edits made in other screens appear here.
        refresh();
        adjustColumnWidths();
    }

    /**
     * Both the show runnable and the later hide-and-load runnable go through the same main-thread
     * queue. The show is posted first, so the overlay appears before loading starts and stays
     * until loadTasks has run. Because updateIcons also saves the settings, a changed filter or
     * limit survives a restart.
     */
    private void refresh() {
        updateRangeEnd();
        updateIcons();

        handler.post(new Runnable() {
            public void run() {
                RelativeLayout progressBar = (RelativeLayout) activity.findViewById(R.id.running_circle_progress_rl);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        new RefreshTask().execute();
    }

    /**
     * Saves viewFilter and listLimit with a synchronous commit and ignores any failure, then sets
     * the header icons. Limit 1 uses a fixed drawable, while 2, 3, 4 and 6 use drawables resolved
     * from the theme. Any other limit leaves the icon as it was.
     */
    private void updateIcons() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            editor.putInt(viewFilterKey, viewFilter);
            editor.putInt(listLimitKey, listLimit);
            editor.commit();
        } catch (Exception e) {
        }

        if (viewFilter == 2) {
            ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
        } else {
            ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);
        }

        if (listLimit == 1) {
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
        } else if (listLimit == 2) {
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(activity, R.attr.ic_listlen_2d_drawable));
        } else if (listLimit == 3) {
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(activity, R.attr.ic_listlen_7d_drawable));
        } else if (listLimit == 4) {
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(activity, R.attr.ic_listlen_30d_drawable));
        } else if (listLimit == 6) {
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtil.resolveResourceId(activity, R.attr.ic_listlen_all_drawable));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets rangeEnd to 23:58:00 of today (1), tomorrow (2), seven days ahead (3) or a month ahead
     * (4); for 6 or any other code it returns and keeps the previous rangeEnd. computeRange, run
     * later by RefreshTask, assigns rangeEnd again.
     */
    private void updateRangeEnd() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 58);
        c.set(Calendar.HOUR_OF_DAY, 23);
        if (listLimit == 1) {
            // nix
        } else if (listLimit == 2) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        } else if (listLimit == 3) {
            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
        } else if (listLimit == 4) {
            c.add(java.util.Calendar.MONTH, 1);
        } else if (listLimit == 6) {
            return;
        } else {
            return;
        }
        rangeEnd = c.getTimeInMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
