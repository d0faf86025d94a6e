/*
 * Imports a backup file opened through this dialog-themed activity, whose intent data holds the
 * file's Uri. onCreate shows the file name, and the OK button starts ImportTask. On a background
 * thread, ImportTask calls the ServiceHpAv and ServiceToDo scheduling methods with one set of
 * actions, restores the backup through BackupHelper, then calls them again with a second set. On
 * success it shows a message and then starts MainActivity after a short delay; on failure it
 * reports an unknown file type and leaves only the cancel button.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.rmd.ServiceHpAv;
import gmin.app.weekplan.schoolplan.lt.rmd.ServiceToDo;

import schedule.ui.BackupHelper;
import schedule.ui.DatabaseInitializer;
import schedule.ui.ScheduleDatabase;
import schedule.ui.ThemeUtil;

public class ActBcpReader extends Activity {

    Activity activity = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new DatabaseInitializer(activity).initialize("en");
        ThemeUtil.applyDialogTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_bcp_reader);
        findViewById(R.id.progress_spinner).setVisibility(View.GONE);
        Intent intent = getIntent();
        backupUri = intent.getData();
        // Without a data Uri the dialog keeps its default text, and OK has no listener, so only
        // cancel acts.
        if (backupUri == null) {
            return;
        }
        String fileName = getFileName(backupUri);
        if (fileName == null)
            return;
        // Shows the name from its first "bcp" onward, so "my_bcp_file.zip" is shown as
        // "bcp_file.zip"; a name without "bcp" is shown in full.
        String displayed = fileName.indexOf("bcp")>0 ? fileName.substring(fileName.indexOf("bcp")) : fileName;
        TextView msgTv = findViewById(R.id.msg_tv);
        msgTv.setText(getString(R.string.text_ImportBackupFromC) + "\n" + displayed);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView msgTv = findViewById(R.id.msg_tv);
                msgTv.setText(getString(R.string.text_loadingData_dots));
                findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
                // Disabling OK keeps a second tap from starting a second import.
                findViewById(R.id.ok_btn).setEnabled(false);
                importTask = new ImportTask();
                importTask.execute();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {finish();}
        });
    }

    ScheduleDatabase dbHelper = null;
    class ImportTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set on the background thread and read in onPostExecute; the Integer result is always 1
         * and does not carry the outcome.
         */
        boolean success = false;
        long startTime = 0;

        public ImportTask() {}

        @Override
        protected void onPreExecute() { findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE); }
        @Override
        protected Integer doInBackground(Void... params) {
            startTime = System.currentTimeMillis();
            // The database helper is created on first use, reused through the field, and closed at
            // the end of doInBackground.
            if (dbHelper == null)
                dbHelper = new ScheduleDatabase(activity);

            // restore backup
            Intent intent = new Intent();
            intent.setAction("HACA");
            intent.putExtra("at", 0);
            ServiceHpAv.scheduleAlarms(activity, intent);
            intent.putExtra("at", 1);
            ServiceHpAv.scheduleAlarms(activity, intent);
            intent.setAction("TDCA");
            intent.putExtra("at", 2);
            ServiceToDo.scheduleTodoReminders(activity, intent);

            success = BackupHelper.restoreBackup(false, BackupHelper.MODE_READ, backupUri, activity, dbHelper);

            intent.setAction("HAAO");
            intent.putExtra("at", 0);
            ServiceHpAv.scheduleAlarms(activity, intent);
            intent.putExtra("at", 1);
            ServiceHpAv.scheduleAlarms(activity, intent);
            intent.setAction("TDAO");
            intent.putExtra("at", 2);
            ServiceToDo.scheduleTodoReminders(activity, intent);
            dbHelper.close();
            return 1;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (success) {
                // onPostExecute runs on the main thread, so these Handlers post to the UI thread's
                // looper.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        TextView msgTv = findViewById(R.id.msg_tv);
                        msgTv.setText(getString(R.string.text_ImportOkStartingApp_dots));
                        findViewById(R.id.fotter_ll).setVisibility(View.GONE);
                    }});

                long elapsed = System.currentTimeMillis() - startTime;
                // The app restarts about 2 seconds after the import began; for example, an import
                // that takes 500 ms waits another 1500 ms, and one that takes over 2000 ms waits a
                // full 2000 ms.
                long exitDelay = (2000 - elapsed);
                if (exitDelay < 0) exitDelay = 2000;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intentNew = new Intent(activity, MainActivity.class);
                        // NEW_TASK together with REORDER_TO_FRONT brings an existing MainActivity
                        // forward instead of stacking a new one, and finish then closes this
                        // dialog.
                        intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentNew.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intentNew);
                        finish();
                    }
                }, exitDelay);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.progress_spinner).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.msg_tv)).setText(getString(R.string.text_UnknownFileType));
                        // With OK and the gap hidden, cancel is the only footer button left and
                        // gets the single-button background.
                        findViewById(R.id.ok_btn).setVisibility(View.GONE);
                        findViewById(R.id.dlg_fotter_btns_gap).setVisibility(View.GONE);
                        findViewById(R.id.cancel_btn).setBackgroundResource(R.drawable.r_dlg_fotter_btn_selector);
                    }});
            }
        }
    }

    ImportTask importTask=null;
    boolean importStarted=false;
    /**
     * Set in onCreate from the intent data and read by ImportTask when it restores the backup.
     */
    Uri backupUri = null;

    /**
     * Returns the first row's value of one column for the Uri; any failure inside the try leaves
     * the result as "".
     */
    private String queryColumn(Uri uri, String clmn) {
        Cursor cursor = getContentResolver().query(uri, new String[] { clmn }, null, null, null);
        String res="";
        // A Uri whose provider serves no such row gives a null or empty cursor: "" then.
        try { cursor.moveToFirst(); res = cursor.getString(cursor.getColumnIndexOrThrow(clmn)); } catch (Exception e) { }
        if (null != cursor) cursor.close();
        return res;}

    /**
     * Tries the display-name columns in turn and falls back to the localized unknown-file-type
     * text, so the result is never empty.
     */
    private String getFileName(Uri uri) {
        String filename = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        if (filename.isEmpty()) filename = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        if (filename.isEmpty()) filename = queryColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME);
        if (filename.isEmpty()) {
            try { String fileType = getContentResolver().getType(uri); } catch (Exception e) {};
            filename = getString(R.string.text_UnknownFileType);
        }
        return filename;
    }

}
