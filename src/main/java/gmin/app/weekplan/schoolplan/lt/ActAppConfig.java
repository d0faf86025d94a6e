/*
 * Settings screen for the schedule app: it shows and edits the reminder tone, volume, alert
 * period, run state, backup password and cloud-backup flag, and starts local backups and restores.
 * onCreate wires the buttons, and onStart rebuilds the cloud checkbox and reloads stored values
 * each time the screen is shown. Most settings go through DatabaseInitializer config keys on the
 * shared dbHelper, while the backup password and the 'ntbcp' cloud flag live in SharedPreferences.
 * Folder pickers, the ringtone picker, Google sign-in and settings screens report back through
 * onActivityResult, which may start a BackupRestoreTask; ensureRunPrerequisites gates both the run
 * toggle and restores.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.documentfile.provider.DocumentFile;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import app.alarm.AlarmScheduler;

import util.AppInfoHelper;
import power.BatteryOptimiserCheck;
import dialog.DialogBuilder;
import util.NetworkHelper;

import gmin.app.weekplan.schoolplan.lt.rmd.ServiceHpAv;
import gmin.app.weekplan.schoolplan.lt.rmd.ServiceToDo;

import storage.FileUriProvider;

import schedule.ui.BackupHelper;
import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.EditDialogs;
import schedule.ui.ScheduleEntry;
import schedule.ui.PermissionHelper;
import schedule.ui.PopupDialogHelper;
import schedule.ui.ScheduleDao;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TodoDao;
import schedule.ui.TrialChecker;
import schedule.ui.VolumeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Fields loaded lazily (backupPath, ringtoneName, ringtoneUriStr, alertPeriodMs) are read from
 * storage only while unset, so values picked in this session survive the reload that onStart
 * performs.
 */
public class ActAppConfig extends Activity {

    /**
     * Reference used by listeners, callbacks and the inner task, where the anonymous class's own
     * this would not be the activity.
     */
    Activity activity = this;
    /**
     * Request code for the exact-alarm settings screen that ensureRunPrerequisites opens on
     * Android 12 and later.
     */
    private final int scheduleAlarmRequestCode = 43613;

    /**
     * Backup folder path; null until loadSettingsUi reads it from config or a result with code
     * 21123 supplies one, and saved on OK only when non-empty.
     */
    private String backupPath = null;
    /**
     * Created in onCreate on the main thread and handed to PermissionHelper when notification
     * permission is requested.
     */
    Handler msgHandleUi = null;

    /**
     * Picked reminder tone; saveSettingsAndFinish is the only place these are written to config,
     * so leaving without OK drops a new pick.
     */
    String ringtoneUriStr = null;
    String ringtoneName = null;
    /**
     * Task selectors passed to BackupRestoreTask; doInBackground and onPostExecute branch on them.
     */
    private static int TASK_BACKUP = 1;
    private static int TASK_RESTORE = 2;

    /**
     * Completes the sign-in started by startGoogleSignIn: success turns on Drive backup, failure
     * unchecks the box and shows a message.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(this::enableDriveBackup)
                .addOnFailureListener(this::onSignInError);
    }

    /**
     * Called from onStart, so each time the screen is shown the checkbox reflects the stored
     * 'ntbcp' flag, false when absent. Checking the box passes through a chain of gates: trial
     * validity, notification permission, notifications enabled, network, and finally Google
     * sign-in. Only a successful sign-in stores the flag as true.
     */
    private void setupCloudBackupUi() {
        SharedPreferences sharedpreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ((CheckBox)findViewById(R.id.cloud_cb)).setChecked((sharedpreferences.contains("ntbcp")) ? (sharedpreferences.getBoolean("ntbcp", false)) : false);
        ((CheckBox)findViewById(R.id.cloud_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(true == isChecked) {
                    // An expired trial unchecks the box right away and only shows a hint; the
                    // dialog callback does nothing.
                    if (false == TrialChecker.isNtbcpTrialValid(activity)) {
                        buttonView.setChecked(false);

                        ThemeUtil.showHintDialog(activity, getString(R.string.text_PurchaseRenewalRquiredEx), null, new Handler.Callback() { // when dialog options are selected:
                            public boolean handleMessage(Message msg) {

                                return false;
                            }
                        });
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // request POST_NOTIFICATIONS perms. for Android13+
                        // When a permission request is started the handler stops here; the flag is
                        // still unset, so the next onStart shows the stored state again.
                        if(true == PermissionHelper.requestMissingPermissions(activity, msgHandleUi, 6)) {
                            return; // if we need to request perms.
                        }
                    }

                    // With notifications turned off for the app, the app notification settings
                    // screen opens and the handler stops without signing in.
                    if(!NotificationManagerCompat.from(activity).areNotificationsEnabled()){ // check if notifications are enabled;
                        // notifications disabled/off:
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivityForResult(intent, 9999);
                        return;
                    }

                    // check network type and connection:
                    int networkType = NetworkHelper.getNetworkType(activity);
                    // Without any network the sign-in cannot proceed, so the box is reset and a
                    // timed message shown.
                    if(NetworkHelper.TYPE_NONE == networkType) {
                        ThemeUtil.showTimedMessage(activity, getString(R.string.text_NoNetworkConn));
                        buttonView.setChecked(false);
                        return;
                    }

                    // request google sign in
                    startGoogleSignIn();
                }
                else {

                   //  reset to false:
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    // Unchecking writes false at once; commit writes synchronously before
                    // returning.
                    editor.putBoolean("ntbcp", false);
                    editor.commit();
                }
            }
        });

        // The info icon only shows a hint text with a highlighted second part; its callback does
        // nothing.
        findViewById(R.id.cloud_ico).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View info_ico) {

                ThemeUtil.showHintDialog(activity, getString(R.string.text_NtBcpHint_2), getString(R.string.text_NtBcpHint_2_red), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return false;
                    }
                });
                return;
            }
        });
    }

    /**
     * Runs on successful sign-in. It builds an OAuth2 credential limited to the drive.file scope
     * for the signed-in account and a Drive client from it, then records the enabled state in
     * 'ntbcp'. The Drive object is not kept by this method.
     */
    private void enableDriveBackup(GoogleSignInAccount account) {
       GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(ActAppConfig.this,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        cred.setSelectedAccount(account.getAccount());
        new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), cred)
                .setApplicationName(getString(R.string.app_name)).build();

        // save to prefs:
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("ntbcp", true);
        editor.commit();
    }

    /**
     * Shared failure path for sign-in; when the box was checked, unchecking it makes its listener
     * write 'ntbcp' as false.
     */
    private void onSignInError(Exception ex) {
        ((CheckBox)findViewById(R.id.cloud_cb)).setChecked(false);
        ThemeUtil.showTimedMessage(activity, getString(R.string.text_SignInFailedX));
    }

    /**
     * Opened in onCreate with the application context and shared by the reads and writes on this
     * screen; closed by saveSettingsAndFinish and onDestroy.
     */
    private DbHelper dbHelper = null;
    /**
     * Full path of the last backup written by BackupRestoreTask, or the restore file chosen with
     * code 21122; showFileBackupResultDlg takes the file name from it.
     */
    String backupFileName = null;
    /**
     * Handles both the backup and restore buttons by view id. A backup runs at once when
     * FileUriProvider already holds a granted folder; otherwise a folder picker opens and its
     * answer arrives in onActivityResult. A restore hands the granted folder, or null when there
     * is none, to FileUriProvider.restoreFrom. Always returns true.
     */
    private boolean handleBackupRestoreClick(View me) {

        if(me.getId() == R.id.bcp_btn) {
            FileUriProvider provider = new FileUriProvider();
            if(true == provider.hasFolder(activity)) {
                new BackupRestoreTask(TASK_BACKUP, getResources().getString(R.string.text_backup_waitMsg)).execute();
            }
            else {
                provider.pickFolder(activity);
            }
        }
        else {
            if(me.getId() == R.id.rst_btn) {
                FileUriProvider provider = new FileUriProvider();
                provider.restoreFrom(activity, (provider.hasFolder(activity)) ? provider.folderUri(activity) : null);
            }
        }
        return true;
    }

    /**
     * OK button path: stores the backup path only when it is non-null and non-empty, then the tone
     * name and URI, closes the database and ends with RESULT_OK. Period, volume, run state and
     * password were already saved when they changed.
     */
    private void saveSettingsAndFinish() {

        if(null != backupPath) {
            if (0 < backupPath.length()) {
                DatabaseInitializer.updateConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_bcp_path), backupPath);
            }
        }

        DatabaseInitializer.updateConfigValue(activity, dbHelper, getResources().getString(R.string.appCfg_rmdToneName), ringtoneName);
        DatabaseInitializer.updateConfigValue(activity, dbHelper, getResources().getString(R.string.appCfg_rmdToneUriStr), ringtoneUriStr);
        dbHelper.close();

        activity.setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Loads stored settings into the views; a null result from readConfig leaves the screen as it
     * is.
     */
    private void loadSettingsUi() {
        ContentValues cv = DatabaseInitializer.readConfig(activity);
        if(null == cv) return;

        String val = DatabaseInitializer.getConfigValue(activity, dbHelper, getString(R.string.appCfg_appRunState));
        // The run state is stored as text; 1 checks the toggle and any other number unchecks it,
        // and the toggle's listener returns early because the view then matches storage.
        int runState = Integer.parseInt(val);
        if(1 == runState) ((ToggleButton) findViewById(R.id.runState_btn)).setChecked(true);
        else ((ToggleButton) findViewById(R.id.runState_btn)).setChecked(false);

        // Read from config only while unset, so a path chosen earlier in this session is kept.
        if(backupPath == null)
            backupPath = cv.getAsString(getResources().getString(R.string.appCfg_bcp_path));
        // defaultBcpPath takes the first path seen and is not reassigned afterwards; its folder is
        // created when it cannot be read.
        if(null == defaultBcpPath) {
            defaultBcpPath = backupPath;
            File f = new File(defaultBcpPath);

            if(!f.canRead()) f.mkdirs();
        }

        // The current backup folder is created when missing; a failure to create it is ignored.
        File file = new File(backupPath);
        if (!file.isDirectory()) {
            try {
                file.mkdirs();
            }
            catch (Exception ix) {
            }
        }

        String val2 = null;
        if(null == ringtoneName)
            ringtoneName = DatabaseInitializer.getConfigValue(activity, dbHelper, getString(R.string.appCfg_rmdToneName));
        if(null == ringtoneUriStr)
            ringtoneUriStr = DatabaseInitializer.getConfigValue(activity, dbHelper, getString(R.string.appCfg_rmdToneUriStr));
        // A missing or empty tone name is shown as "?".
        if(null == ringtoneName) ringtoneName = "?";
        if(0 == ringtoneName.length()) ringtoneName = "?";
        (((Button)findViewById(R.id.rmdAlert_btn))).setText(ringtoneName);

        // volume:
        val2 = DatabaseInitializer.getConfigValue(activity, dbHelper, getString(R.string.appCfg_rmdVolume));
        int volCfg = Integer.parseInt(val2), volCfgPercent;
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Stored volume is a music-stream step (the stream the tone plays on), converted to a percentage of the stream maximum and
        // truncated. For example, step 5 of max 7 gives 500 / 7 = 71.4, shown as "71 %".
        volCfgPercent = (int)(volCfg * 100 / ((float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        (((Button)findViewById(R.id.rmdVol_btn))).setText(volCfgPercent + " %");

        // -1 means not loaded yet; after the first load the in-memory value wins, so a period
        // chosen from the popup is not replaced on the next onStart.
        if(-1 == alertPeriodMs)
            alertPeriodMs = Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_alertPeriodMs)));
        ((Button)findViewById(R.id.alertPeriod_btn)).setText(activity.getString(periodLabelRes(alertPeriodMs)));
        return;
    }

    /**
     * Requests the email and the drive.file scope and starts the Google sign-in screen with code
     * 31047, answered in onActivityResult.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        startActivityForResult(
                GoogleSignIn.getClient(ActAppConfig.this, gso).getSignInIntent(),
                31047
        );
    }
    /**
     * Dispatch for the screens started from here. Sign-in (31047) is handled first whatever the
     * result code, so a cancelled sign-in still unchecks the box. Every other code needs
     * RESULT_OK, so the codes checked after the if-else block (21122 restore path, 1121 ringtone)
     * are also only reached with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 31047) { // google sign in
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data);
            } else {
                ((CheckBox)findViewById(R.id.cloud_cb)).setChecked(false);
                ThemeUtil.showTimedMessage(activity, getString(R.string.text_SignInFailedX));
            }
            return;
        }


        if(RESULT_OK != resultCode) { // failed to get result:
            return;
        }
        else {

            // 17032 only records the granted folder and moves storage there; 17033 does the same
            // and then starts a backup.
            if (requestCode == 17032) { // path select for auto. backup_scheduler ops/
                FileUriProvider provider = new FileUriProvider();
                provider.handleResult(activity, data);
                if(true != provider.hasFolder(activity))
                    return;

                // Reached only after the provider reports a granted folder; when none was kept the
                // method stops before migrating.
                DatabaseInitializer.migrateStoragePath(activity);
            }
            else if (requestCode == 17033) { // path select & folder creation (backup then)

                FileUriProvider provider = new FileUriProvider();
                provider.handleResult(activity, data);
                if(true != provider.hasFolder(activity))
                    return;

                DatabaseInitializer.migrateStoragePath(activity);

                new BackupRestoreTask(TASK_BACKUP, getResources().getString(R.string.text_backup_waitMsg)).execute();
            }
            else if (requestCode == 17034) { // path select & folder selection (restore then)

                // The chosen document URI becomes restoreUri, which doInBackground reads, and read
                // access is granted before the task starts.
                FileUriProvider provider = new FileUriProvider();
                restoreUri = provider.resultUri(activity, data);
                provider.grantPermission(getApplicationContext(), restoreUri);
                try {
                    new BackupRestoreTask(TASK_RESTORE, getResources().getString(R.string.text_restore_waitMsg)).execute();
                }
                catch (Exception ix) { }
            }
            else if(requestCode == 21123) { // backup path

                // Path returned by another screen; written to config on OK.
                backupPath = data.getStringExtra(getResources().getString(R.string.appCfg_bcp_path));
            } // ... backup path
        }


        // Restore from a plain file path: the extra holds the path, which becomes a file URI for
        // the restore task. Without the extra nothing happens.
        if(requestCode == 21122) { // restore path:

            if (!data.hasExtra(getResources().getString(R.string.appCfg_bcp_path)))
                return;

            backupFileName = data.getStringExtra(getResources().getString(R.string.appCfg_bcp_path));
            restoreUri = Uri.fromFile(new File(backupFileName));

            new BackupRestoreTask(TASK_RESTORE, getResources().getString(R.string.text_Wait)).execute();
        }

        // Ringtone picker result: the title comes from RingtoneManager for the picked URI and the
        // URI is kept as a string; both wait for OK to be saved. The button shows "-" when no
        // title is available.
        if(requestCode == 1121) {
            Uri uri_picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            ringtoneName = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
            ringtoneName  = RingtoneManager.getRingtone(getApplicationContext(), uri_picked)
                    .getTitle(getApplicationContext());
            ringtoneUriStr = (null != uri_picked) ? uri_picked.toString() : null;
            (((Button)findViewById(R.id.rmdAlert_btn))).setText((null != ringtoneName) ? ringtoneName : "-");
        }
    }

    /**
     * Created in onCreate; the config reads and writes on this screen use DatabaseInitializer's
     * static methods.
     */
    private DatabaseInitializer settingsHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied and the title bar removed before setContentView, which
        // requestWindowFeature requires.
        ThemeUtil.applyTheme(activity);
        (activity).requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_app_config);

        settingsHelper =  new DatabaseInitializer(activity);
        this.dbHelper = new DbHelper(getApplicationContext());

        msgHandleUi = new Handler();

        // theme:
        ThemeUtil.setThemeButtonText(activity, (Button) findViewById(R.id.uiThemeSel_btn));
        (findViewById(R.id.uiThemeSel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeUtil.switchTheme(activity);
            }
        });

        (findViewById(R.id.files_path)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileUriProvider provider = new FileUriProvider();
                // Lets the user choose a destination folder through FileUriProvider.
                provider.chooseDestination(activity);
            }
        });

        // ringtone & volume:
        Button rmdAlert_btn = (Button) findViewById(R.id.rmdAlert_btn);
        rmdAlert_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the system ringtone picker for notification sounds with no current
                // selection; the pick returns with code 1121.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);

                startActivityForResult(intent, 1121);
            }
        });

        Button btn_rmd_rmdVol = (Button) findViewById(R.id.rmdVol_btn);
        btn_rmd_rmdVol.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View volume_btn) {

                // The stored step is read on each click and the current tone URI passed along, so
                // the dialog uses a tone picked in this session even before OK; the chosen step
                // comes back through volumeCallback.
                VolumeDialog.showVolumeDialog(activity, volume_btn, dbHelper, Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_rmdVolume))),
                ringtoneUriStr,
                volumeCallback);
            }
        });

        (findViewById(R.id.alertPeriod_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View alertPeriod_btn) {
                // The three popup entries are mapped to milliseconds in alertPeriodCallback.
                int[] popup_layouts = {R.id.per_15sec, R.id.per_1min, R.id.per_5mins};
                PopupDialogHelper.showPopupMenu(activity, alertPeriodCallback, R.layout.sel_alert_period_dlg, popup_layouts, activity.getString(R.string.text_AlertPeriodC), alertPeriod_btn);
            }
        });

        ((ToggleButton) findViewById(R.id.runState_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton runState_btn, boolean isChecked) {
                // loadSettingsUi shows the stored state: nothing to do then.
                if(isChecked == "1".equals(DatabaseInitializer.getConfigValue(activity, dbHelper, getString(R.string.appCfg_appRunState)))) return;
                // The new state is stored before the prerequisites check, so when something is
                // missing the toggle and storage keep the new value while the alarms are not
                // rescheduled in this call.
                if(true == isChecked) {

                    DatabaseInitializer.updateConfigValue(activity,  dbHelper, getString(R.string.appCfg_appRunState),  "1");
                }
                else {

                    DatabaseInitializer.updateConfigValue(activity, dbHelper, getString(R.string.appCfg_appRunState), "0");
                 }
                // 1 means a settings screen or hint was opened and rescheduling is skipped; 0 lets
                // the alarms be rescheduled for the new state.
                if( 1 == ensureRunPrerequisites()) {
                   return;
                }

                new AlarmScheduler().rescheduleAlarms(getApplicationContext());
            }
        });


        (findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettingsAndFinish();
            }
        });

        (findViewById(R.id.bcp_password_et)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View password_et) {

                // The field's current text is the dialog's starting value; the edited text comes
                // back through passwordCallback.
                String pass = ((TextView) findViewById(R.id.bcp_password_et)).getText().toString();
                if (null == pass) pass = "";

                EditDialogs.showNameEditDialog(activity, password_et, getString(R.string.text_PasswordC), pass, passwordCallback);
            }
        });

        (findViewById(R.id.bcp_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackupRestoreClick(v);
                return;
            }
        });

        (findViewById(R.id.rst_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackupRestoreClick(v);
                return;
            }
        });

        (findViewById(R.id.paid_info_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PurchaseProdAct.class);
                startActivity(intent);
            }
        });

        // Any exception while showing the version or wiring the store button is ignored, leaving
        // those views as laid out.
        try {
            AppInfoHelper appInfoHelper = new AppInfoHelper();

            appInfoHelper.showVersion(getApplicationContext(), (TextView) findViewById(R.id.appVersion_tv));
            (findViewById(R.id.appStore_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View marketBtn) {
                    appInfoHelper.openStore(activity, "", false);
                }
            });
        }
        catch(Exception e) {
        }

        // The backup password field is filled from SharedPreferences, empty when no password was
        // stored.
        SharedPreferences sharedpreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ((TextView)findViewById(R.id.bcp_password_et)).setText(sharedpreferences.getString(getString(R.string.appBackupPass_shPrefName),""));
    }

    @Override
    protected void onDestroy() {

        // Closes the database when leaving without OK; saveSettingsAndFinish may already have
        // closed it.
        if(null != dbHelper) dbHelper.close();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For code 3894 on Android 13 and later the app notification settings open whatever the
        // grant results were.
        if(3894 == requestCode) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // request POST_NOTIFICATIONS perms. for Android13+
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every return to the screen, so the cloud checkbox and the stored values are
        // refreshed after settings screens or pickers close.
        super.onStart();

        setupCloudBackupUi();
        loadSettingsUi();
    }

    /**
     * Shows the outcome of the last backup. The name after the last separator of backupFileName is
     * looked up in the granted folder; for example "/a/b/plan.bak" gives "plan.bak", while a name
     * without a separator leaves fn empty. When there is no folder or no such file, backupFileName
     * is cleared and the failure layout is shown.
     */
    public void showFileBackupResultDlg(View backup_btn) {
        String fn = "";
        if(null != this.backupFileName) {
            if(this.backupFileName.contains(File.separator))
                fn = this.backupFileName.substring(this.backupFileName.lastIndexOf(File.separator)+1);
        }

        String storage_name = "";

        FileUriProvider provider = new FileUriProvider();
        Uri u= provider.folderUri(activity);
        DocumentFile doc = (null == u) ? null : DocumentFile.fromTreeUri(activity, u).findFile(fn);
        // No granted folder or no such file there: the failure dialog below.
        if(null == doc) this.backupFileName = null;

        Uri uri = (null == doc) ? null : doc.getUri();
        // A path segment with a colon is split there. The text after the last colon becomes the
        // displayed path, and the still-encoded path is matched against a resource
        // pattern ("primary%3A") to choose the device or SD-card label.
        if(null != uri && uri.getPath().contains(":")) {
            // For example a path ending in "primary:Plans/plan.bak" is shown as "/Plans/plan.bak".
            fn = File.separator + uri.getPath().substring(uri.getPath().lastIndexOf(":")+1);

            if(!uri.getEncodedPath().contains(getString(R.string.dirUriStrPattern_primary))) {
                storage_name = getString(R.string.text_SDcardStorageC); }
            else{
                storage_name = getString(R.string.text_DeviceStorageC); }
        } else {
            // Without a document URI, or with no colon in its path, the device storage label is
            // used.
            storage_name = getString(R.string.text_DeviceStorageC);
        }

        final DialogBuilder dlg = new DialogBuilder();
        dlg.init(activity, R.layout.bcp_result_dlg);

        View v = dlg.getContentView();
        final PopupWindow popup = dlg.getPopupWindow();

        // A known file gives the storage label as title and the name as text; otherwise a red
        // failure text, a cancel icon and no share button are shown.
        if(false == ((null == this.backupFileName) || (this.backupFileName.isEmpty()))) {
            dlg.setTitle(storage_name);
            ((TextView)v.findViewById(R.id.alert_text1)).setMaxLines(6);
            ((TextView)v.findViewById(R.id.alert_text1)).setText(fn);
        }
        else {
            dlg.setTitle(" !");
            ((TextView)v.findViewById(R.id.alert_text1)).setTextColor(ThemeUtil.resolveColor(activity, R.attr.textRedColor));
            ((TextView)v.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed));
            ((ImageButton)v.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
            v.findViewById(R.id.share_btn).setVisibility(View.GONE);
        }
        // Sharing sends the backup URI as a binary stream, grants read access to the receiving
        // app, and sets a subject made of app name, backup label and the current date and time.
        v.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

                Intent intent = new Intent (Intent.ACTION_SEND);
                intent.setDataAndType(uri, "application/x-binary");

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, (getString(R.string.app_name) + " - " + getString(R.string.text_BackupC) + "  " + TimeFormatUtil.formatDateTime(getApplicationContext(), Calendar.getInstance())));

                startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_Send)));
            }
        });

        v.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        dlg.showAt(activity, backup_btn, ThemeUtil.getThemeIndex(activity));
    }

    private int ensureRunPrerequisites() {

        int requested_perms_required = 0;

/// check critical db. data:
        ArrayList<ScheduleEntry> rmlist = ScheduleDao.queryAlarmsByDay(-1, activity, dbHelper);
        // The loop only tests whether the list has a first element.
        Iterator<ScheduleEntry> it  = rmlist.iterator();
        while( it.hasNext()) {
            ScheduleEntry s_db_val = it.next();
            requested_perms_required = 1;
            break;
        }
        if(0 == requested_perms_required) {
            ArrayList<ScheduleEntry> rmtodoslist = TodoDao.queryReminders(activity, dbHelper, 1);
            Iterator<ScheduleEntry> it2  = rmtodoslist.iterator();
            while( it2.hasNext()) {
                ScheduleEntry s_db_val = it2.next();
                requested_perms_required = 1;
                break;
            }
        }
        if(0 != requested_perms_required) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // SCHEDULE_EXACT_ALARM, ...
                if (((AlarmManager) (activity.getApplicationContext()).getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                    // permission granted;
                } else {
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    // The exact-alarm screen is opened for this package with
                    // scheduleAlarmRequestCode, and 1 is returned without waiting for it.
                    startActivityForResult(intent, scheduleAlarmRequestCode);

                    return 1;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // request POST_NOTIFICATIONS perms. for Android13+
                if(true == PermissionHelper.requestMissingPermissions(activity, msgHandleUi, 6)) {
                    // button state:
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    }
                    catch (Exception ix) { }
                    return 1; // if we need to request perms.
                }
            }

            // With notifications off, the progress overlay is hidden and the app notification
            // settings screen opened.
            if(!NotificationManagerCompat.from(activity).areNotificationsEnabled()){ // check if notifications are enabled;
                // notifications disabled/off:
                try {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                }
                catch (Exception ix) { }

                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);

                return 1;
            }
            // When the app is not exempt from battery optimisation, a hint dialog is shown and the
            // exemption request starts from its callback; 1 is returned at once without waiting
            // for the dialog.
            BatteryOptimiserCheck bo_check = new BatteryOptimiserCheck();
            if(!bo_check.isExempt(activity)){
                ThemeUtil.showHintDialog(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        bo_check.requestExemption(activity);
                        return false;
                    }
                });
                try {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                }
                catch (Exception ix) { }
                return 1;
            }

            // This exact-alarm check opens the screen with startActivity, so no result comes back
            // to onActivityResult.
            if(Build.VERSION_CODES.S <= android.os.Build.VERSION.SDK_INT) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (false == alarmManager.canScheduleExactAlarms()) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    }
                    catch (Exception ix) { }
                    activity.startActivity(intent);
                    return 1;
                }
            }
        }
        return 0;
    }

    String defaultBcpPath = null;
    Uri restoreUri = null;
    /**
     * Stores the raw stream step as text and shows it as a truncated percentage of the music
     * stream maximum, as loadSettingsUi does; for example step 10 of max 15 gives 1000 / 15 =
     * 66.7, shown as "66 %".
     */
    public void applyRingVolume(int vol_db_value){

        DatabaseInitializer.updateConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_rmdVolume),  ""+vol_db_value);

        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int volCfgPercent = (int)(vol_db_value * 100 / ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        ((Button) findViewById(R.id.rmdVol_btn)).setText(volCfgPercent + " %");
    }

    /**
     * msg.arg1 holds the chosen popup view id; 15 s, 1 min and 5 min become 15000, 60000 and
     * 300000 ms, and an unknown id keeps the previous value. The label is updated and the value
     * saved to config at once.
     */
    Handler.Callback alertPeriodCallback = new Handler.Callback() { // when done:
        public boolean handleMessage(Message msg) {
            int opt = msg.arg1;

            switch(opt) {
            case R.id.per_15sec:
                alertPeriodMs = 15000;
                break;
            case R.id.per_1min:
                alertPeriodMs = 60000;
                break;
            case R.id.per_5mins:
                alertPeriodMs = 60000 * 5;
                break;

            default:
                break;
            }
            ((Button)findViewById(R.id.alertPeriod_btn)).setText(activity.getString(periodLabelRes(alertPeriodMs)));

            DatabaseInitializer.updateConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_alertPeriodMs), ""+alertPeriodMs);

            return true;
        }
    };
    /**
     * Maps milliseconds to a label string resource; 3000, 5000, 10000 and 30000 also have labels
     * although the popup offers only three periods. Any other value gives -1.
     */
    private int periodLabelRes(int val) {
        switch (val) {
            case 3000 : return R.string.text_3secs;
            case 5000 : return R.string.text_5secs;
            case 10000 : return R.string.text_10secs;
            case 15000 : return R.string.text_15secs;
            case 30000 : return R.string.text_30secs;
            case 60000 : return R.string.text_1min;
            case 300000 : return R.string.text_5min;
        }
        return -1;
    }

    Handler.Callback volumeCallback = new Handler.Callback() { // when done:
        public boolean handleMessage(Message msg) {

            // VolumeDialog reports the chosen stream step in msg.arg1.
            int vol_db_value = msg.arg1;
            applyRingVolume(vol_db_value);

            return true;
        }
    };

    /**
     * -1 marks the period as not loaded; loadSettingsUi replaces it from config.
     */
    int alertPeriodMs = -1;

    /**
     * Saves the edited password; a non-String msg.obj is rejected with false. Text longer than 32
     * characters is cut to its first 31, so 40 characters become 31 while exactly 32 are kept. The
     * value is committed to SharedPreferences and shown in the field.
     */
    Handler.Callback passwordCallback = new Handler.Callback() { // when done:
        public boolean handleMessage(Message msg) {

            Object o;
            if(!((o =msg.obj) instanceof  String)) return false;

            String pass = (String)o;
            if(null == pass) pass = "";
            if(false == pass.isEmpty() && 32< pass.length()) pass = pass.substring(0, 31); // limit to allowed

            SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString(getString(R.string.appBackupPass_shPrefName), pass);
            editor.commit();
            ((TextView)findViewById(R.id.bcp_password_et)).setText(pass);

            return true;
        }
    };

    /**
     * Runs a backup or restore off the main thread. onPreExecute, on the main thread, checks
     * prerequisites for restores and shows the progress overlay; doInBackground does the work;
     * onPostExecute hides the overlay and reports. Backups set backupFileName and restores set
     * succeeded.
     */
    class BackupRestoreTask extends AsyncTask<Void, Void, Integer> {
        String waitMessage = null;
        int taskType;
        boolean succeeded = false;
        public BackupRestoreTask(int task_type, String msg) {

            waitMessage = msg;
            taskType = task_type;
        }

        @Override
        protected Integer doInBackground(Void... rows) {

            if(taskType == TASK_BACKUP) {
                // Writes a backup of dbHelper's data under backupPath; the returned name feeds
                // showFileBackupResultDlg.
                backupFileName = BackupHelper.createBackup(backupPath, activity, dbHelper, true);
            }
            else if(taskType == TASK_RESTORE) {
                // If a prerequisite screen was opened (onPreExecute), the restore is skipped.
                // succeeded stays false, so the failure message is shown.
                if( 1 == prerequisitesState) {
                    return 0;
                }

                // One intent is reused: scheduleAlarms runs for "at" 0 and 1 and
                // scheduleTodoReminders for "at" 2, with one pair of action strings before the
                // restore and a second pair after it.
                Intent online_scheduler_intent = new Intent();

                online_scheduler_intent.setAction("HACA");
                online_scheduler_intent.putExtra("at", 0);
                ServiceHpAv.scheduleAlarms(activity, online_scheduler_intent);

                online_scheduler_intent.putExtra("at", 1);
                ServiceHpAv.scheduleAlarms(activity, online_scheduler_intent);

                online_scheduler_intent.setAction("TDCA");
                online_scheduler_intent.putExtra("at", 2);

                ServiceToDo.scheduleTodoReminders(activity, online_scheduler_intent);

                // Reads the backup at restoreUri into the database; the boolean result decides the
                // message in onPostExecute.
                succeeded = BackupHelper.restoreBackup(false, BackupHelper.MODE_READ, restoreUri, activity, dbHelper);

                online_scheduler_intent.setAction("HAAO");
                online_scheduler_intent.putExtra("at", 0);
                ServiceHpAv.scheduleAlarms(activity, online_scheduler_intent);

                online_scheduler_intent.putExtra("at", 1);
                ServiceHpAv.scheduleAlarms(activity, online_scheduler_intent);

                online_scheduler_intent.setAction("TDAO");
                online_scheduler_intent.putExtra("at", 2);

                ServiceToDo.scheduleTodoReminders(activity, online_scheduler_intent);
            }
            // onPostExecute does not read this value; succeeded carries the restore outcome.
            return 1;
        }

        protected void onPostExecute(Integer result) {
            if(null == activity) return;
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

            if (taskType == TASK_RESTORE) {
                // After success "ok" is shown, and 200 ms later this activity finishes with
                // RESULT_OK and starts itself again with a fade, so the screen reloads the
                // restored settings.
                if (true == succeeded) {
                    ((TextView)findViewById(R.id.progress_spinner_tv)).setText(getResources().getString(R.string.text_ok));
                    Handler h = new Handler();

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            activity.startActivity(new Intent(activity, activity.getClass()));
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }, 200);
                } else {
                    ThemeUtil.showTimedMessage(activity, activity.getString(R.string.text_failed));
                }
            }
            else if (taskType == TASK_BACKUP) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                // The result dialog is anchored at the backup button.
                showFileBackupResultDlg(findViewById(R.id.bcp_btn));
            }
        }

        /**
         * Result of ensureRunPrerequisites for restores; stays 0 for backups.
         */
        int prerequisitesState = 0;
        protected void onPreExecute() {
            if(taskType == TASK_RESTORE) prerequisitesState = ensureRunPrerequisites(); // UI work: not in doInBackground

            ((TextView)findViewById(R.id.progress_spinner_tv)).setText(waitMessage);
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }
    }
}
