/*
 * Shows the main schedule screen, which LoadDataTask builds off the UI thread from the database
 * behind dbHelper. reloadData rebuilds it on every start, after the item editor or settings
 * return, and when the display mode toggles. Menu choices from the header icon or the options key
 * reach menuCallback as Messages, which open the editor, task, settings and help screens or save a
 * report file. onCreate may start the consent flow, where requestConsent, showConsentForm and the
 * two consent listener classes share consentInfo, consentForm and consentStatus. The back key
 * refreshes the list widget, may start a backup copy and finishes the activity.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import gmin.app.weekplan.schoolplan.lt.rmd.AlarmAudioService;
import gmin.app.weekplan.schoolplan.lt.tdl2.ActToDoList2;
import gmin.app.weekplan.schoolplan.lt.wdg.ListWidgetProvider;

import storage.FileUriProvider;

import schedule.ui.DbHelper;
import schedule.ui.DatabaseInitializer;
import schedule.ui.ScheduleItemActions;
import schedule.ui.OptionsMenu;
import schedule.ui.PermissionHelper;
import schedule.ui.ReportWriter;
import schedule.ui.ScheduleGridBuilder;
import schedule.ui.SyncTimestamps;
import schedule.ui.ThemeUtil;
import schedule.ui.TrialChecker;

import java.util.Calendar;

import backup.SaveCopyTask;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class MainActivity extends Activity {

    /**
     * Alias for this activity, used inside the anonymous classes and read by the consent listeners
     * as mainActivity.activity.
     */
    Activity activity = this;
    /**
     * Set in onCreate after the database is initialized; both background tasks skip their work
     * while it is null, and onDestroy closes it on the serial executor.
     */
    private DbHelper dbHelper;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; passed to LoadDataTask and PermissionHelper.
     */
    private Handler handler = new Handler();
    /**
     * The latest loader; reloadData and onDestroy cancel it.
     */
    LoadDataTask loadDataTask = null;
    /**
     * The settings result is checked before the RESULT_OK test, so even a cancelled settings
     * screen leads to a theme check or a reload.
     */
    private final int settingsRequestCode = 9093;
    /**
     * Theme index read in onCreate; onActivityResult compares it with the current index to detect
     * a theme change.
     */
    private static int savedThemeId;

    ConsentInformation consentInfo;
    ConsentForm consentForm;
    /**
     * 0 until requestConsent sets 1, and 2 once ConsentFormLoadListener shows the form.
     */
    int consentStatus;


    /**
     * On a successful update the form is loaded only when the platform reports one available; on
     * failure only INTERNET_ERROR is passed to onConsentError.
     */
    private void requestConsent(Activity activity) {
        final Activity thisActivity = activity;
        consentStatus = 1;
        // Declares that the user is not tagged as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
                .build();
        consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        consentInfo.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInfo.isConsentFormAvailable()) {
                            showConsentForm(thisActivity);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        // Handle the error.
                        if (error.getErrorCode() == FormError.ErrorCode.INTERNET_ERROR) {
                            onConsentError(thisActivity, "onConsentInfoUpdateFailure() INTERNET_ERROR");
                        }
                    }
                });
    }


    final void onConsentError(Activity activity, String funcName) {
    }


    /**
     * Called from requestConsent and again from ConsentFormDismissListener each time the form has
     * to reappear; a successful load continues in ConsentFormLoadListener.
     */
    public void showConsentForm(Activity activity) {
        try {
            UserMessagingPlatform.loadConsentForm(activity, new ConsentFormLoadListener(MainActivity.this, activity), new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                @Override
                public void onConsentFormLoadFailure(FormError e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses the application context, collects every placed ListWidgetProvider instance and tells
     * each to refetch the data of its widget_listv list; with no widgets placed the id array is
     * empty.
     */
    void refreshWidget(Context context) {
        context = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ListWidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listv);

    }

    /**
     * Writes a report from the database on a background thread, then on the UI thread shows a
     * dialog when the result message equals the not-saved text.
     */
    class SaveFileTask extends AsyncTask<Void, Void, Integer> {

        String resultMessage = "";
        String statusMessage = "";
        Activity ownerActivity;
        String fileName;


        public SaveFileTask(Activity activity, String fileName) {
            this.ownerActivity = activity;
            this.fileName = fileName;
        }

        @Override
        protected Integer doInBackground(Void... args) {

            // Without an owner or a database nothing is written and resultMessage stays empty, so
            // onPostExecute shows no dialog.
            if (ownerActivity != null && dbHelper != null) {
                try {
                    resultMessage = ReportWriter.generateReport(ownerActivity, dbHelper);
                } catch (Exception err1) {
                    // Any exception turns into the localized not-saved text, which onPostExecute
                    // compares against.
                    resultMessage = ownerActivity.getString(R.string.text_file_not_saved);
                }

            }

            // The same value is returned on success and failure; the outcome travels in
            // resultMessage.
            return Integer.valueOf(1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            String savedPath;
            if (ownerActivity != null && dbHelper != null) {
                savedPath = DatabaseInitializer.getConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_bcp_path)).trim();

                if (savedPath.equals("")) {
                    savedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // The check compares localized strings, so it only matches text that came from the
                // text_file_not_saved resource.
                if(ownerActivity.getString(R.string.text_file_not_saved).equals(resultMessage)||ownerActivity.getString(R.string.text_file_not_saved).equals(statusMessage))
                {
                    ReportWriter.showReportDialog(ownerActivity, false, ownerActivity.getString(R.string.text_file_not_saved));
                }

            }
        }

        @Override
        protected void onPreExecute() {
            if (ownerActivity != null && dbHelper != null) {

            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A theme change since onCreate finishes this activity and starts a fresh one with a fade,
        // so the new onCreate applies the theme; otherwise the grid is reloaded.
        if (requestCode == settingsRequestCode) {
            if (savedThemeId != ThemeUtil.getThemeIndex(activity)) {
                activity.finish();
                activity.startActivity(new Intent(activity, activity.getClass()));
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                return;
            } else reloadData();
        }
        // The branches below act only on results reported as RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return;
        // 19392 is the code used by both the menu and the add button to open the item editor.
        if (requestCode == 19392) {
            ScheduleItemActions.hideFooterIfVisible(activity);
            reloadData();
        }

        // After storage access is stored and confirmed, the storage path is migrated and the
        // save-to-file menu action is replayed, so the report is written without a second tap.
        if (requestCode == 17032) {
            FileUriProvider fileUriProvider = new FileUriProvider();

            fileUriProvider.storeStorageAccess(activity, data);

            if (fileUriProvider.hasStorageAccess(this.getApplicationContext())) {
                DatabaseInitializer.migrateStoragePath(this.getApplicationContext());

                // Builds the same kind of Message that menuCallback switches on, with the menu id
                // in arg1.
                Message msg = new Message();
                msg.arg1 = R.id.app_opt_save2file;
                menuCallback.handleMessage(msg);

            }
        }

    }


    /**
     * 0 shows calendar items and 1 audio volume, as the header labels in menuCallback show;
     * static, so the choice persists across activity instances such as the one started after a
     * theme change.
     */
    private static int displayMode;

    /**
     * Dispatches on the menu id in msg.arg1 and returns false for every id.
     */
    final android.os.Handler.Callback menuCallback = new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Intent intent;

            switch (msg.arg1) {
                case R.id.app_opt_usage:

                    Intent usageWindow = new Intent(MainActivity.this.getApplicationContext(), ActUsageHelp.class);
                    usageWindow.putExtra("md", 0);
                    startActivity(usageWindow);
                    break;

                case R.id.app_opt_newlist:
                    intent = new Intent(activity, ActEditScheduleItem.class);
                    // isav tells the editor which display mode is active.
                    intent.putExtra("isav",displayMode);
                    activity.startActivityForResult(intent, 19392);
                    break;

                case R.id.app_opt_tasks:
                    // Result code 19072 has no branch in onActivityResult, so the grid is
                    // refreshed only by the next onStart.
                    activity.startActivityForResult(new Intent(activity, ActToDoList2.class), 19072);
                    break;
                case R.id.app_opt_datatype:
                    TextView labV;
                    // Toggles displayMode between 0 and 1 and sets the header label without its
                    // colon; the footer is then hidden and the grid rebuilt for the new mode.
                    if (displayMode == 0) {displayMode = 1;labV = (TextView) findViewById(R.id.hdr_label);labV.setText(getString(R.string.text_audioVolume).replace(":",""));}
                    else
                    {displayMode = 0;
                        labV = (TextView) findViewById(R.id.hdr_label);
                        labV.setText(getString(R.string.text_CalendarItems).replace(":",""));
                    }

                    ScheduleItemActions.hideFooterIfVisible(activity);
                    reloadData();
                    break;
                case R.id.app_opt_save2file:
                    FileUriProvider fileUriProvider = new FileUriProvider();
                    // Without stored storage access this asks for it, and the grant comes back
                    // through onActivityResult code 17032, which replays this case.
                    if (!fileUriProvider.hasStorageAccess(activity)) {
                        fileUriProvider.requestStorageAccess(activity);
                    } else {
                        (new SaveFileTask(activity, "...")).execute();
                    }
                    break;

                case R.id.app_opt_settings:
                    activity.startActivityForResult(new Intent(activity, ActAppConfig.class), settingsRequestCode);
                    break;

            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        ThemeUtil.applyTheme(activity);
        savedThemeId =ThemeUtil.getThemeIndex(this.getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.employee_absence_cal_act);

        // Consent is requested only when TrialChecker reports no valid trial.
        if (false == TrialChecker.isAdbTrialValid(activity)) {
            requestConsent(activity);
        }

        // The Mobile Ads SDK is initialized whether or not consent was requested, and the
        // completion callback does nothing.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

        HorizontalScrollSync.attachHorizontalScroll(activity);
        VerticalScrollSync.attachVerticalScroll(activity);

        // The database is set up before dbHelper is created, and dbHelper is set before onStart
        // runs the first reloadData.
        DatabaseInitializer dbInitializer = new DatabaseInitializer(activity);
        dbInitializer.initialize("en");
        this.dbHelper = new DbHelper(activity);

        findViewById(R.id.menu_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsMenu popupMenu = new OptionsMenu();
                popupMenu.showOptionsMenu(activity, menuCallback,displayMode);
            }
        });
        findViewById(R.id.main_add_round_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActEditScheduleItem.class);
                intent.putExtra("isav",displayMode);
                activity.startActivityForResult(intent, 19392);
            }
        });
        ScheduleItemActions.resetFooter(activity);
        // Permission answers come back through onRequestPermissionsResult to PermissionHelper with
        // the same handler.
        PermissionHelper.requestMissingPermissions(this, handler, 0);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the custom popup instead and returns false, so no system options menu appears.
        OptionsMenu popupMenu = new OptionsMenu();
        popupMenu.showOptionsMenu(activity, menuCallback,displayMode);
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the loader. Loads run one at a time on AsyncTask's serial executor, so closing
        // dbHelper there waits until a load still running has finished with it.
        if (this.loadDataTask != null) {
            this.loadDataTask.cancel(true);
        }

        if (dbHelper != null) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    dbHelper.close();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final LinearLayout footerLl;
        final android.content.SharedPreferences sp;

        switch (keyCode) {
            // Back first closes an open footer bar and stays on the screen; otherwise it refreshes
            // widgets, may start a backup copy and finishes.
            case KeyEvent.KEYCODE_BACK: {
                footerLl = (LinearLayout) findViewById(R.id.fotter_bar_ll);
                if (footerLl.getVisibility() == View.VISIBLE) {
                    ScheduleItemActions.hideFooterIfVisible(activity);
                    return false;
                }

                refreshWidget(activity);

                sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // A backup copy starts only when SyncTimestamps reports a pending upload and the
                // ntbcp preference is true; it defaults to false.
                if (SyncTimestamps.hasPendingUpload(activity, this.dbHelper) && true == sp.getBoolean("ntbcp", false)) {
                    SaveCopyTask saveCopyTask = new SaveCopyTask();
                    saveCopyTask.start(activity);
                }

                this.activity.finish();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        PermissionHelper.handlePermissionResult(activity, this.handler, requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Writes alen as false with a synchronous commit before any playing alarm is stopped.
        SharedPreferences.Editor ed = getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        ed.putBoolean("alen", false);
        ed.commit();

        AlarmAudioService.stopAlarm(activity);
        ScheduleItemActions.hideFooterIfVisible(activity);
        // Runs on every start, so the grid is rebuilt after onCreate and on each return from
        // another screen.
        reloadData();
    }


    /**
     * Builds the date buttons and the schedule grid for the current displayMode on a background
     * thread, handing ScheduleGridBuilder the UI handler together with the data sources.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Integer> {

        private Handler uiHandler;

        /**
         * @param aHandler Android's UI thread Handler.
         *                 You must construct this AsyncTask on the UI thread,
         *                 therefore you can use a UI thread Handler in your class.
         */
        public LoadDataTask(Handler aHandler) {
            uiHandler = aHandler;
        }

        // This method is called on the UI thread. Safe to init view objects,
        // such as displays, here.
        @Override
        protected void onPreExecute() {
            if (uiHandler == null) {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        // This method is called on a background thread. Must not access
        // the UI thread. No android.view.* objects should be used
        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // Short delay before building; a task cancelled in the meantime builds nothing.
                Thread.sleep(200);
            } catch (Exception err) {
            }
            // Returns 0 on every path; a cancel during the sleep, a missing handler or a missing
            // dbHelper skips the build.
            if (isCancelled()) {
                return Integer.valueOf(0);
            }

            if (uiHandler == null) {
                return Integer.valueOf(0);
            }

            if (dbHelper == null) {
                return Integer.valueOf(0);
            }


            Calendar.getInstance();
            // A fresh DatabaseInitializer for each load, separate from the one that set up the
            // database in onCreate.
            DatabaseInitializer dbInitializer = new DatabaseInitializer(activity);


            ScheduleGridBuilder.buildDateButtons(activity, dbInitializer, uiHandler);

            ScheduleGridBuilder.buildSchedule(displayMode,activity, dbHelper, dbInitializer, uiHandler);

            return Integer.valueOf(0);
        }

        // This method is called on the UI thread. Safe to update view objects,
        // such as ListView adapter.
        @Override
        protected void onPostExecute(Integer result) {
            if (uiHandler == null) {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }


    /**
     * Cancels the previous loader with interrupt and starts a new one on the default serial
     * executor, so the new load waits until the old task returns; the old one skips building only
     * if the cancel lands before its isCancelled check.
     */
    private void reloadData() {
        if (loadDataTask != null && !loadDataTask.isCancelled()) {
            this.loadDataTask.cancel(true);
        }

        loadDataTask = new LoadDataTask(handler);
        loadDataTask.execute();
    }

}
