package schedule.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

import gmin.app.weekplan.schoolplan.lt.R;

import settings.DefaultSettings;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * The only instance state is the context given to the constructor. The static helpers either open
 * and close their own DbHelper or borrow an open one from the caller.
 */
public class DatabaseInitializer {
    /**
     * initialize takes its application context, resources, DbHelper and audio service from this
     * context.
     */
    private Context appContext;
    public DatabaseInitializer(Context ctx) {
        appContext = ctx;
    }

    // checks that a table exists or creates it if needed
    private boolean createTableIfMissing(Context c, String TableName, String SQL) {
        // The DbHelper opened here is closed again before the method returns.
        DbHelper dbh_local = new DbHelper(c.getApplicationContext());
        // The probe is a one-row query on _id. Any exception, such as a missing table, is taken to
        // mean the table is absent.
        boolean TableExists = false;
        try {
            Cursor cursor = dbh_local.getWritableDatabase().query(TableName,new String[]{"_id"},"",new String[]{},"","","","1");
            TableExists = true; cursor.close();
        } catch(Exception ex) { TableExists = false; }

        if(!TableExists) {
            // Returns false only when the CREATE statement throws. An existing table and a
            // successful create both return true.
            try { dbh_local.getWritableDatabase().execSQL(SQL);
            } catch (Exception e) { dbh_local.close(); return false; }
        }
        dbh_local.close();
        return true;
    }

    private void addColumnIfMissing (DbHelper dbh_local, String TableName, String ColumnName, String ColumnType, String ColumnDefaultVal) {
        Boolean ColumnIsMissing = null;
        Cursor crs_TableInfo = dbh_local.getWritableDatabase().rawQuery("PRAGMA table_info(" + TableName + ")",null);
        if(crs_TableInfo != null && crs_TableInfo.moveToFirst()) {
            do {
                if(crs_TableInfo.getString(1).equals(ColumnName)) {
                    ColumnIsMissing = false; break; }
            } while( crs_TableInfo.moveToNext() );
            // Reached after the loop scans every row without a match, so a full scan with no match
            // marks the column as missing.
            if(ColumnIsMissing==null) ColumnIsMissing = true;
        }
        if(crs_TableInfo != null) crs_TableInfo.close();

        // Boolean.TRUE.equals treats null as not missing without unboxing the null.
        if(Boolean.TRUE.equals(ColumnIsMissing)) {
            String SQL_Add_Col = "ALTER TABLE " + TableName + " ADD COLUMN " + ColumnName + " " + ColumnType + " DEFAULT " + ColumnDefaultVal;
            dbh_local.getWritableDatabase().execSQL(SQL_Add_Col);
        }
    }



    /**
     * Uses the caller's DbHelper and leaves it open. The query is limited to one row, so a count
     * of 1 means at least one row exists. An existing config table with no rows therefore also
     * returns false, just like a missing one.
     */
    private static boolean configTableExists(Context ctx_local, DbHelper dbh_local) {
        Resources res = ctx_local.getResources();
        String dbTable = res.getString(R.string.tbl_config);

        boolean TableExists = false;
        try { Cursor crs = dbh_local.getWritableDatabase() .query(dbTable, new String[]{ctx_local.getString(R.string.tc_cfg_param_name)}, "", new String[]{}, "", "", "","1");
            if(crs.getCount() == 1) TableExists = true;
            crs.close();
        } catch(Exception ex) { TableExists = false; }
        return TableExists;
    }

    // @param: Context ctx
    // @return: ContentValues containing all config entries, where the contained value can be read via string like in the following code example:
    // ContentValues cv = readConfig(this);
    // String value = cv.getAsString(getString(R.string.appCfg_rmdToneName));
    @SuppressLint("Range")
    public static ContentValues readConfig(Context ctx) {
        // Opens its own DbHelper, copies every name/value row into one ContentValues keyed by
        // parameter name, and closes the cursor and helper before returning. If the query throws,
        // for example because there is no config table, the result is empty rather than null. The
        // name column is the table's primary key, so no key is overwritten while copying.
        ContentValues cv = new ContentValues();
        boolean successReading = false;
        Resources res = ctx.getResources();
        String dbTable = res.getString(R.string.tbl_config);
        SQLiteOpenHelper dbh_local = new DbHelper(ctx);
        Cursor cursor = null;
        try {
            // Null selection, grouping and limit read every row of the table.
            cursor = dbh_local.getWritableDatabase() .query(dbTable, new String[]{ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.tc_cfg_param_value)}, null, null, null, null, null, null);
            successReading = true;
        } catch( Exception ex ) { successReading = false; }

        if(successReading) {
            if( cursor != null && cursor.moveToFirst() ) {
                do {
                    // Both columns are in the projection, so getColumnIndex finds them; the
                    // @SuppressLint on the method silences the lint warning that it could return
                    // -1.
                    String keyname = cursor.getString(cursor.getColumnIndex( res.getString(R.string.tc_cfg_param_name) ));
                    String value = cursor.getString(cursor.getColumnIndex( res.getString(R.string.tc_cfg_param_value)));
                    cv.put(keyname, value);
                } while(cursor.moveToNext() );
            }
        }

        if( cursor != null ) {cursor.close(); cursor = null; } dbh_local.close(); dbh_local = null;
        return cv;
    }


    /**
     * Looks up one parameter by name with a bound ? selector. Returns its value string, or null
     * when no row matches or the query throws. It borrows the caller's DbHelper and closes only
     * its own cursor, so the caller keeps ownership of the helper.
     */
    @SuppressLint("Range")
    public static String getConfigValue(Context ctx, DbHelper dbh_local, String paramNameStr) {
        ContentValues cv = new ContentValues();
        String[] param_names = {ctx.getString(R.string.tc_cfg_param_name),ctx.getString(R.string.tc_cfg_param_value)};
        String[] param_selector = {paramNameStr};
        String SelectionQuery = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String dbTable = ctx.getString(R.string.tbl_config);

        Cursor cursor = null;
        String result = null;
        try {
            // The name column is the primary key, so at most one row can match and only the first
            // is read.
            cursor = dbh_local.getWritableDatabase() .query(dbTable, param_names, SelectionQuery, param_selector, null, null, null, null);
            if( cursor != null && cursor.moveToFirst() ) {
                result = cursor.getString(cursor.getColumnIndex( ctx.getString(R.string.tc_cfg_param_value) ));
            } // if( cursor != null
        } catch( Exception e ) { result = null; }

        if( cursor != null ) cursor.close(); cursor = null;
        return result;
    }


    /**
     * Does the same lookup as getConfigValue but opens and closes its own DbHelper, so callers
     * need only a Context. Returns null if the name is absent or the query fails; exceptions are
     * swallowed.
     */
    @SuppressLint("Range")
    public static String loadConfigValue(Context ctx, String ConfigParamName) {
        String retval = null;
        String[] param_names = {"",""};
        Resources res = ctx.getResources();
        String dbTable;
        String SelectionQuery;
        Cursor cursor = null;
        SQLiteOpenHelper dbh_local = new DbHelper(ctx);

        ContentValues cv = new ContentValues();
        param_names[0] = res.getString(R.string.tc_cfg_param_name);
        param_names[1] = res.getString(R.string.tc_cfg_param_value);
        String[] param_selector = {ConfigParamName};
        SelectionQuery = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        dbTable = res.getString(R.string.tbl_config);

        try {
            cursor = dbh_local.getWritableDatabase() .query(dbTable, param_names, SelectionQuery, param_selector, null, null, null, null);
            if( cursor != null && cursor.moveToFirst() ) {
                retval = cursor.getString(cursor.getColumnIndex( res.getString(R.string.tc_cfg_param_value) ));
            }
        } catch( Exception ex ) { }

        // The cursor and helper are released whether or not the query succeeded.
        if( cursor != null ) {cursor.close(); cursor = null; }  dbh_local.close(); dbh_local = null;
        return retval;
    }

    /**
     * Moves a file or a directory tree by renaming each file to the matching path under target,
     * then deletes each source directory once its children are gone. For example, source/a/b.txt
     * ends up at target/a/b.txt. An empty source directory is simply deleted, with no counterpart
     * created under target. A failed rename, mkdirs or delete throws a RuntimeException with no
     * message, and files already moved stay where they are.
     */
    private static void moveRecursively(File source, File target) {
        if (source.isDirectory()) {
            for (File child : source.listFiles()) {
                moveRecursively(child, new File(target, child.getName()));
            }
            if (!source.delete()) {
                throw new RuntimeException();
            }
        } else {
            // Target directories are created only as the parents of moved files; directories of
            // the tree are never created on their own.
            if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
                throw new RuntimeException();
            }
            if (!source.renameTo(target)) {
                throw new RuntimeException();
            }
        }
    }


    /**
     * Overwrites the value of the row whose name equals paramNameStr, using the caller's DbHelper.
     * It never inserts, so an unknown name changes no row. Exceptions from the update are not
     * caught here.
     */
    @SuppressLint("Range")
    public static void updateConfigValue(Context ctx, DbHelper dbh_local, String paramNameStr, String paramValueStr) {
        ContentValues cv = new ContentValues();
        String[] param_selector = {paramNameStr};
        String SelectionQuery = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String dbTable = ctx.getString(R.string.tbl_config);

        // The value is stored as text through string concatenation, so a null paramValueStr is
        // written as the four-character text "null".
        cv.clear(); cv.put(ctx.getString(R.string.tc_cfg_param_value), "" + paramValueStr);
        dbh_local.getWritableDatabase().update(dbTable, cv, SelectionQuery, param_selector);
    }



    /**
     * Moves the backup folder into the app-specific external files directory and records that path
     * in the config table. Returns early when external storage is missing or the config table does
     * not exist. It closes its own DbHelper on every path except an exception thrown by the
     * path comparison.
     */
    public static void migrateStoragePath(Context ctx) {
        // workflow:
        // check if applicable, return if not applicable
        // read current backup folder path from config table
        // build new backup folder path == SAF path
        // if the current backup folder path differs from the SAF path, move the files into the SAF path
        // write SAF-path into config table


        // check if we have SAF available, or return
        if ((ContextCompat.getExternalFilesDirs(ctx, null))[0] == null) return;


        // This helper is separate from any helper the caller holds, so when called from
        // upgradeTables, initialize's dbh stays open alongside it.
        DbHelper dbh_local = new DbHelper(ctx);
        ContentValues cv = new ContentValues();
        String SelectionQueryStr = ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String[] param_selector = {ctx.getString(R.string.appCfg_bcp_path)};
        String dbTable = ctx.getResources().getString(R.string.tbl_config);

        // quick return if config-table not exists
        if (configTableExists(ctx, dbh_local) == false) {
            dbh_local.close(); dbh_local = null;
            return;
        }

        // getConfigValue returns null when the backup-path row is missing or its query throws.
        String CurrentBackupPathString = getConfigValue(ctx, dbh_local, ctx.getString(R.string.appCfg_bcp_path));
        // Uses the same formula as initialize's default backup path: the first app-specific
        // external files directory plus the subfolder name from resources. That first entry was
        // checked for null at the top of the method.
        String NewBackupPathString = ContextCompat.getExternalFilesDirs(ctx, null)[0] + File.separator + ctx.getString(R.string.appSafSubDirName_prefix);

        // When the two paths are equal, no files move but the row is still rewritten below. A
        // failed move is only printed, so the new path is recorded even if some files stayed at
        // the old location.
        if (!CurrentBackupPathString.equals(NewBackupPathString)) {
            try {
                moveRecursively(new File(CurrentBackupPathString), new File(NewBackupPathString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cv.clear();
        // The name column is set to the value the selector already matches, so in effect the
        // update changes only the value column.
        cv.put(ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.appCfg_bcp_path));
        cv.put(ctx.getString(R.string.tc_cfg_param_value), NewBackupPathString);
        try {
            // Update errors are ignored, and the helper is closed below either way.
            dbh_local.getWritableDatabase().update(dbTable, cv, SelectionQueryStr, param_selector);
        } catch(Exception ex) { }

        dbh_local.close(); dbh_local = null;
    }

    private void upgradeTables(Context c, DbHelper dbh_local) {
        String Table_Name = null; String Column_Name = null; String Column_Type = null; String Column_DefaultValue = null;
        String Table_Statement = null;

        Table_Name = c.getString(R.string.db_tbl_history);  // history-table
        // This CREATE lacks the due-timestamp column, which the next step adds. When called from
        // initialize, history was just probed and created, so this CREATE runs only if that
        // earlier one failed.
        Table_Statement = "CREATE TABLE " + c.getString(R.string.db_tbl_history) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + c.getString(R.string.tc_hist_complete_ts) +" DATE DEFAULT -1,"
                + c.getString(R.string.tc_hist_grp_name) + " TEXT DEFAULT '',"
                + c.getString(R.string.tc_hist_item_name) + " TEXT DEFAULT '',"
                + c.getString(R.string.tc_hist_item_desc) + " TEXT DEFAULT '',"
                + c.getString(R.string.tc_hist_closing_comment) + " TEXT DEFAULT '' )";
        // The result is not checked; if the table cannot be created, addColumnIfMissing finds no
        // columns and skips the ALTER.
        createTableIfMissing(c, Table_Name, Table_Statement);

        Column_Name = c.getString(R.string.tc_hist_td_due_ts);
        Column_Type = "DATE";
        // The default -1 matches the default this column gets when initialize creates the history
        // table.
        Column_DefaultValue = "-1";
        addColumnIfMissing(dbh_local, Table_Name, Column_Name, Column_Type, Column_DefaultValue);

        Table_Name = c.getString(R.string.tbl_schedule);
        Column_Name = c.getString(R.string.tc_sch_rtcalarm_lastfired_ts);
        Column_Type = "DATE";
        // Default 0 matches the default in initialize's schedule CREATE, so old and new databases
        // agree on rows that have never fired.
        Column_DefaultValue = "0";
        addColumnIfMissing(dbh_local, Table_Name, Column_Name, Column_Type, Column_DefaultValue);

        Table_Name = c.getString(R.string.tbl_todolist);
        Column_Name = c.getString(R.string.tc_td_rmd_lastfired_ts);
        Column_Type = "DATE";
        Column_DefaultValue = "0";
        addColumnIfMissing(dbh_local, Table_Name, Column_Name, Column_Type, Column_DefaultValue);

        // Runs last, after the config table has been set up. It returns early when the config
        // table probe fails.
        migrateStoragePath(c);
    }


    public boolean initialize(String key) {
        Context baseCtx = appContext.getApplicationContext();
        Resources baseRes = baseCtx.getResources();

        DbHelper dbh = new DbHelper(appContext);
        Cursor crs_anyTable = null;
        String TableName;

        // ==========  setup table ""config""   START ===========
        TableName = appContext.getResources().getString(R.string.tbl_config);
        // Config is probed with configTableExists, which also reports an empty config table as
        // absent. Defaults are inserted only when that probe returns false.
        if( configTableExists(appContext, dbh) == false ) {
            // The parameter name is the primary key, so each name can appear once and a repeated
            // insertOrThrow of the same name throws.
            String SQL_dbTable_Config = "CREATE TABLE " + TableName +
                    "("+baseRes.getString(R.string.tc_cfg_param_name)+" TEXT PRIMARY KEY," +
                    baseRes.getString(R.string.tc_cfg_param_value)+" TEXT )";
            try {
                // The CREATE and the defaults below share one try. If any insert throws, the remaining
                // defaults are skipped silently, but the table and the rows inserted so far stay.
                dbh.getWritableDatabase().execSQL(SQL_dbTable_Config);
                dbh.getWritableDatabase().setVersion(1);
                dbh.getWritableDatabase().setLocale(Locale.getDefault());

                ContentValues cv = new ContentValues();
                DefaultSettings ds = new DefaultSettings();
                // create config entries:
                String s_BackupPath = ContextCompat.getExternalFilesDirs(appContext, null)[0] + File.separator + appContext.getString(R.string.appSafSubDirName_prefix);

                cv.clear(); cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_bcp_path)); cv.put(baseRes.getString(R.string.tc_cfg_param_value), s_BackupPath);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
                // The backup folder is created right after its path is recorded, unless it already
                // exists as a directory. mkdirs reports failure by returning false rather than
                // throwing.
                File src = new File(s_BackupPath);
                if (!src.isDirectory()) {
                    try {
                        src.mkdirs();
                    } catch (Exception ex) {
                    }
                }

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_appRunState));
                // Values are stored as text; "" + 1 turns the number into the string "1".
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + 1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rstVolMusic));
                // The same -1 value is seeded for each of the five rstVol entries: music, ring,
                // message, system and vibrate.
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + -1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rstVolRing));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + -1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rstVolMsg));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + -1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rstVolSystem));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + -1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rstVolVibrate));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + -1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rmdToneName));
                // The tone name and URI entries start as empty strings.
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "");
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rmdToneUriStr));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "");
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // The audio service is queried once, only to size the default reminder volume
                // below.
                AudioManager audio = (AudioManager) (appContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                int maxRmd = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_rmdVolume));
                // Default reminder volume is 70% of the music stream maximum (the stream the
                // tone plays on), truncated. Example: a maximum of 15 gives (int) 10.5 = 10.
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + (int) (maxRmd * 0.7));
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.appCfg_alertPeriodMs));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + 15000);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
                cv.clear();
                // This entry's name comes from a shPref_ string resource, but it is stored in the
                // config table like the other entries, starting at 0.
                cv.put(baseRes.getString(R.string.tc_cfg_param_name), baseRes.getString(R.string.shPref_lastAlertBeepMs));
                cv.put(baseRes.getString(R.string.tc_cfg_param_value), "" + 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
            } catch (Exception ex) {
            }
        }
        // ==========  setup table ""config""   END   ===========



            long id_Math = 0; long id_Literature = 0; long id_Physics = 0; long id_Arts = 0; long id_Chem = 0; long id_CheLa = 0;
            // These hold the row ids returned by the volprofile inserts so the sample schedule
            // rows can reference their profiles. They are set only when volprofile is created in
            // this call; otherwise they stay 0, and the schedule samples store 0.
            long id_Music = 0; long id_Sport = 0;

            // ==========  setup table ""volprofile""   START   ===========
            TableName = baseRes.getString(R.string.tbl_volprofile);
            // bDbIsNew is reused as the "table missing" flag for each table in turn and is reset
            // to true before every probe.
            boolean bDbIsNew = true;
            try {
                // Each probe's cursor is closed right after the probe; the last one (history) is
                // closed at the end.
                crs_anyTable = dbh.getWritableDatabase().query(TableName, new String[]{"_id"}, "", new String[]{}, "", "", "", "1");
                crs_anyTable.close();
                bDbIsNew = false;
            } catch (Exception e) { crs_anyTable = null; }
            // Creation and seeding happen together, so the profiles are seeded only on the run
            // that creates the table.
            if (bDbIsNew) {
                String SQL_Expression = "CREATE TABLE " + TableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + baseRes.getString(R.string.tc_vp_name) + " TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_vp_color_h) + " INTEGER DEFAULT -16711681," +
                        baseRes.getString(R.string.tc_vp_color_s) + " INTEGER DEFAULT -16711681," +
                        baseRes.getString(R.string.tc_vp_color_b) + " INTEGER DEFAULT -16731727," +
                        baseRes.getString(R.string.tc_vp_type) + " INTEGER DEFAULT 1, " +
                        baseRes.getString(R.string.tc_vp_vol_music) + " INTEGER DEFAULT 3," +
                        baseRes.getString(R.string.tc_vp_music_enabled) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_vp_vol_ring) + " INTEGER DEFAULT 3," +
                        baseRes.getString(R.string.tc_vp_ring_enabled) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_vp_vol_msg) + " INTEGER DEFAULT 3," +
                        baseRes.getString(R.string.tc_vp_msg_enabled) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_vp_vol_system) + " INTEGER DEFAULT 3," +
                        baseRes.getString(R.string.tc_vp_system_enabled) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_vp_vibrate) + " INTEGER DEFAULT 0," +
                        baseRes.getString(R.string.tc_vp_vibrate_enabled) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_vp_is4audiovol) + " INTEGER DEFAULT 0 )";
                // A failed CREATE is swallowed; the insertOrThrow calls that follow would then
                // throw out of initialize.
                try {
                    dbh.getWritableDatabase().execSQL(SQL_Expression);
                } catch (Exception e) {
                }

                dbh.getWritableDatabase().setVersion(1);
                dbh.getWritableDatabase().setLocale(Locale.getDefault());
                ContentValues cv = new ContentValues();

                // create volume-profile Default:
                cv.clear();
                // Default is the only profile inserted with type 0. Restore uses 2, and every
                // other profile falls back to the column default 1.
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.text_Default));
                cv.put(baseRes.getString(R.string.tc_vp_type), 0);
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16711681);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -16711681);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -16731727);
                // Columns not put in a row take the CREATE defaults. For example, the subject
                // profiles below set no volumes, so each gets 3 for every volume, 0 for vibrate
                // and 1 for every enabled flag.
                cv.put(baseRes.getString(R.string.tc_vp_vol_music), 7);
                cv.put(baseRes.getString(R.string.tc_vp_vol_ring), 7);
                cv.put(baseRes.getString(R.string.tc_vp_vol_msg), 9);
                cv.put(baseRes.getString(R.string.tc_vp_vol_system), 7);
                cv.put(baseRes.getString(R.string.tc_vp_vibrate), 0); // system vibrate off
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Arts:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Art));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16711681);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -16729345);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -16739111);
                // The subject profiles store 0 here, the same as the column default. Only Night,
                // School, RadioAds and Restore set it to 1.
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                // insertOrThrow returns the new row id, which is kept for the sample schedule
                // rows.
                id_Arts = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Math:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Math));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16711897);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -14352640);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -16731904);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Math = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Literature:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Literature));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16713985);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -16715521);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -16732483);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Literature = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);


                // Physics:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Physics));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -256);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -256);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -4342528);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Physics = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Chemistry:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Chemistry));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -256);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -9472);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -4351744);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Chem = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Chemical Laboratory:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_ChemLab));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -3211009);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -4783873);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -7405353);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_CheLa = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Music:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Music));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -983296);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -4129024);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -8208128);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Music = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Sport:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.test_pname_Sport));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -851713);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -65362);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -2817916);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 0);
                id_Sport = dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Night:
                cv.clear();
                // The ids of Night, School, RadioAds and Restore are not kept, and no sample
                // schedule row refers to them.
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.text_Night));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16769281);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -16773889);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -12168449);
                cv.put(baseRes.getString(R.string.tc_vp_vol_music), 3);
                cv.put(baseRes.getString(R.string.tc_vp_vol_ring), 3);
                cv.put(baseRes.getString(R.string.tc_vp_vol_msg), 3);
                cv.put(baseRes.getString(R.string.tc_vp_vol_system), 0);
                cv.put(baseRes.getString(R.string.tc_vp_vibrate), 0);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.text_School));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -16711897);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -4915456);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -8994560);
                cv.put(baseRes.getString(R.string.tc_vp_vol_music), 9);
                cv.put(baseRes.getString(R.string.tc_vp_vol_ring), 9);
                cv.put(baseRes.getString(R.string.tc_vp_vol_msg), 9);
                cv.put(baseRes.getString(R.string.tc_vp_vol_system), 9);
                cv.put(baseRes.getString(R.string.tc_vp_vibrate), 0);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.text_RadioAds));
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -851713);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -65362);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -2817916);
                // RadioAds is the only profile that sets the enabled flags explicitly. Music stays
                // enabled at level 2, while ring, message and system are disabled with volume -1.
                // Its vibrate enabled flag keeps the default 1.
                cv.put(baseRes.getString(R.string.tc_vp_vol_music), 2);
                cv.put(baseRes.getString(R.string.tc_vp_music_enabled), 1);
                cv.put(baseRes.getString(R.string.tc_vp_vol_ring), -1);
                cv.put(baseRes.getString(R.string.tc_vp_ring_enabled), 0);
                cv.put(baseRes.getString(R.string.tc_vp_vol_msg), -1);
                cv.put(baseRes.getString(R.string.tc_vp_msg_enabled), 0);
                cv.put(baseRes.getString(R.string.tc_vp_vol_system), -1);
                cv.put(baseRes.getString(R.string.tc_vp_system_enabled), 0);
                cv.put(baseRes.getString(R.string.tc_vp_vibrate), -1);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                // Restore:
                cv.clear();
                cv.put(baseRes.getString(R.string.tc_vp_name), baseRes.getString(R.string.text_Restore));
                cv.put(baseRes.getString(R.string.tc_vp_type), 2);
                cv.put(baseRes.getString(R.string.tc_vp_color_h), -256);
                cv.put(baseRes.getString(R.string.tc_vp_color_s), -256);
                cv.put(baseRes.getString(R.string.tc_vp_color_b), -4342528);
                cv.put(baseRes.getString(R.string.tc_vp_vol_music), -1); // no default volume
                cv.put(baseRes.getString(R.string.tc_vp_vol_ring), -1);
                cv.put(baseRes.getString(R.string.tc_vp_vol_msg), -1);
                cv.put(baseRes.getString(R.string.tc_vp_vol_system), -1);
                cv.put(baseRes.getString(R.string.tc_vp_vibrate), -1);
                cv.put(baseRes.getString(R.string.tc_vp_is4audiovol), 1);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
                // ==========  setup table ""volprofile""   END ===========


            }
            // ==========  setup table ""schedule""   START   ===========
            TableName = baseRes.getString(R.string.tbl_schedule);
            // The schedule probe swallows its exception, which leaves bDbIsNew true so the table
            // is created.
            bDbIsNew = true;
            try {
                crs_anyTable = dbh.getWritableDatabase().query(TableName, new String[]{"_id"}, "", new String[]{}, "", "", "", "1");
                crs_anyTable.close();
                bDbIsNew = false;
            } catch (Exception e) { }
            if (bDbIsNew) {
                // Every weekday flag defaults to 1, and the name and description default to empty
                // text.
                String SQL_Expression = "CREATE TABLE " + TableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        baseRes.getString(R.string.tc_sch_profile_id) + " INTEGER DEFAULT -1," +
                        baseRes.getString(R.string.tc_sch_hrmin) + " INTEGER DEFAULT 1215," +
                        baseRes.getString(R.string.tc_sch_rtcalarm_hrmin) + " INTEGER DEFAULT -1," +
                        baseRes.getString(R.string.tc_sch_mon) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_tue) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_wed) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_thu) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_fri) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_sat) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_sun) + " INTEGER DEFAULT 1," +
                        baseRes.getString(R.string.tc_sch_name) + " TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_sch_desc) + " TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_sch_is4audiovol) + " INTEGER DEFAULT 0," +
                        baseRes.getString(R.string.tc_sch_rtcalarm_lastfired_ts) + " DATE DEFAULT 0 )";
                try {
                    dbh.getWritableDatabase().execSQL(SQL_Expression);
                } catch (Exception e) {
                }

                dbh.getWritableDatabase().setVersion(1);
                dbh.getWritableDatabase().setLocale(Locale.getDefault());
                ContentValues cv = new ContentValues();

                Calendar calendar = Calendar.getInstance();
                calendar.get(Calendar.HOUR_OF_DAY);
                calendar.add(Calendar.MINUTE, 1);

                // sample schedule entries, days set to 0 are excluded
                cv.clear();
                // Profile ids come from the volprofile seeding above, so schedule rows link to the
                // subject profiles when both tables are created in this call.
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Math);
                // Start times are built by TimeFormatUtil.toTimeCode from an hour and a minute,
                // here (8, 0).
                cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(8, 0));
                cv.put(baseRes.getString(R.string.tc_sch_name), baseRes.getString(R.string.test_pname_Math));
                cv.put(baseRes.getString(R.string.tc_sch_desc), "Test");
                // With Tuesday, Saturday and Sunday cleared, this Math row runs on Monday,
                // Wednesday, Thursday and Friday.
                cv.put(baseRes.getString(R.string.tc_sch_tue), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Math);
                cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(9, 0));
                cv.put(baseRes.getString(R.string.tc_sch_name), baseRes.getString(R.string.test_pname_Math));
                cv.put(baseRes.getString(R.string.tc_sch_desc), "Test");
                // Clearing every day except Tuesday leaves Tuesday as this row's only day. The
                // repeated Sunday put just sets the same key again.
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0);
                cv.put(baseRes.getString(R.string.tc_sch_mon), 0);
                cv.put(baseRes.getString(R.string.tc_sch_wed), 0);
                cv.put(baseRes.getString(R.string.tc_sch_thu), 0);
                cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                // This Arts row sets no name, so the name column keeps its empty default. Clearing
                // Saturday, Sunday, Tuesday and Friday leaves Monday, Wednesday and Thursday.
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Arts);
                cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(9, 0));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.text_description));
                cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0);
                cv.put(baseRes.getString(R.string.tc_sch_tue), 0);
                cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Physics);
                cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(9, 0));
                cv.put(baseRes.getString(R.string.tc_sch_name), baseRes.getString(R.string.test_pname_Physics));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Physics));
                // With Monday to Friday cleared, this Physics row runs only on Saturday and
                // Sunday.
                cv.put(baseRes.getString(R.string.tc_sch_mon), 0);
                cv.put(baseRes.getString(R.string.tc_sch_tue), 0);
                cv.put(baseRes.getString(R.string.tc_sch_wed), 0);
                cv.put(baseRes.getString(R.string.tc_sch_thu), 0);
                cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Chem);
                cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(10, 0));
                cv.put(baseRes.getString(R.string.tc_sch_name), baseRes.getString(R.string.test_pname_Chemistry));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Chemistry));
                // Only the weekend is cleared, so this Chemistry row runs Monday to Friday.
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0);
                cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_CheLa); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(11, 0));
                cv.put(baseRes.getString(R.string.tc_sch_name), baseRes.getString(R.string.test_pname_ChemLab)); cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_ChemLab));
                // Clearing Sunday, Monday and Thursday leaves Tuesday, Wednesday, Friday and
                // Saturday for the lab row.
                cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_mon), 0); cv.put(baseRes.getString(R.string.tc_sch_thu), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Literature); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(11, 0));
                // This Literature row has no name. Clearing Sunday, Wednesday and Friday leaves
                // Monday, Tuesday, Thursday and Saturday.
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Literature)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_wed), 0); cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Literature); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(12, 0));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Literature)); cv.put(baseRes.getString(R.string.tc_sch_mon), 0); cv.put(baseRes.getString(R.string.tc_sch_wed), 0); cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Physics); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(12, 0));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Literature)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_tue), 0); cv.put(baseRes.getString(R.string.tc_sch_thu), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Physics); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(13, 0));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Literature)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_mon), 0); cv.put(baseRes.getString(R.string.tc_sch_wed), 0); cv.put(baseRes.getString(R.string.tc_sch_fri), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Sport); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(13, 0));
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Sport)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_tue), 0); cv.put(baseRes.getString(R.string.tc_sch_thu), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Sport); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(14, 0));
                // This Sport row keeps only Tuesday and Thursday.
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Sport)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_mon), 0); cv.put(baseRes.getString(R.string.tc_sch_wed), 0); cv.put(baseRes.getString(R.string.tc_sch_fri), 0); cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);

                cv.clear();
                cv.put(baseRes.getString(R.string.tc_sch_profile_id), id_Music); cv.put(baseRes.getString(R.string.tc_sch_hrmin), TimeFormatUtil.toTimeCode(15, 0));
                // Every day but Tuesday is cleared, so this row runs only on Tuesday.
                cv.put(baseRes.getString(R.string.tc_sch_desc), baseRes.getString(R.string.test_pname_Sport)); cv.put(baseRes.getString(R.string.tc_sch_sun), 0); cv.put(baseRes.getString(R.string.tc_sch_mon), 0); cv.put(baseRes.getString(R.string.tc_sch_wed), 0); cv.put(baseRes.getString(R.string.tc_sch_thu), 0); cv.put(baseRes.getString(R.string.tc_sch_fri), 0); cv.put(baseRes.getString(R.string.tc_sch_sat), 0);
                dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
            }
            // ==========  setup table ""schedule""   END ===========


            // ==========  setup table ""todolist""   START ===========
            TableName = baseRes.getString(R.string.tbl_todolist); bDbIsNew = true;
            try {
                crs_anyTable = dbh.getWritableDatabase() .query(TableName, new String[]{"_id"},"",new String[]{},"","","","1");
                crs_anyTable.close();
                bDbIsNew = false;
            } catch(Exception e) {
            }
            if(bDbIsNew) {
                // The due and reminder timestamps and list_pos default to -1, and isdone defaults
                // to 0.
                String SQL_Expression = "CREATE TABLE " + TableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +baseRes.getString(R.string.tc_td_name)+" TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_td_desc)+" TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_td_due_ts)+" INTEGER DEFAULT -1," +
                        baseRes.getString(R.string.tc_td_rmd_ts)+" INTEGER DEFAULT -1," +
                        baseRes.getString(R.string.tc_td_isdone)+" INTEGER DEFAULT 0," +
                        baseRes.getString(R.string.tc_td_list_pos)+" INTEGER DEFAULT -1," +
                        baseRes.getString(R.string.tc_td_rmd_lastfired_ts) +" DATE DEFAULT 0 )";
                try {
                    dbh.getWritableDatabase().execSQL(SQL_Expression);
                } catch (Exception e) {}

                dbh.getWritableDatabase().setVersion(1);
                dbh.getWritableDatabase().setLocale(Locale.getDefault());
                ContentValues cv = new ContentValues();

                int u;
                Calendar calendar = Calendar.getInstance();
                // First batch: four undated tasks whose names carry the numbers 1 to 4 and whose
                // descriptions carry 2 to 5, with list positions 0 to 3.
                for(u=0; u<4; u++) {
                    cv.clear();
                    // Colons are removed from the label resource before the counter is appended; a
                    // label "Task:" would give "Task_1".
                    cv.put(baseRes.getString(R.string.tc_td_name), appContext.getString(R.string.text_Task).replace(":", "") + "_" + (u+1));
                    cv.put(baseRes.getString(R.string.tc_td_desc), appContext.getString(R.string.text_Description).replace(":", "") + "_" + (u+2) + "...");
                    cv.put(baseRes.getString(R.string.tc_td_due_ts), -1);
                    cv.put(baseRes.getString(R.string.tc_td_rmd_ts), -1);
                    cv.put(baseRes.getString(R.string.tc_td_isdone), 0);
                    cv.put(baseRes.getString(R.string.tc_td_list_pos), u);
                    dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
                }

                // 4 todo's:
                for(u=0; u<4; u++) {
                    // The calendar advances cumulatively: 120 minutes every round, plus 5 more
                    // days from the third round on, with seconds zeroed but milliseconds left as
                    // they were. Starting at 10:00:30 on day D, the rounds give 12:00 and 14:00 on
                    // D, 16:00 on D+5, and 18:00 on D+10.
                    calendar.add(Calendar.MINUTE, 120); calendar.set(Calendar.SECOND, 00);
                    if(u > 1) calendar.add(Calendar.DATE, 5);

                    cv.clear();
                    cv.put(baseRes.getString(R.string.tc_td_name), appContext.getString(R.string.text_Task).replace(":","") + "_" + (u+5));
                    cv.put(baseRes.getString(R.string.tc_td_desc), appContext.getString(R.string.text_Description).replace(":","") + "_" + (u+6) + "...");
                    // The due time is five minutes (5*60*1000 = 300000 ms) after the reminder
                    // time.
                    cv.put(baseRes.getString(R.string.tc_td_due_ts), calendar.getTimeInMillis()+(5*60*1000));
                    cv.put(baseRes.getString(R.string.tc_td_rmd_ts), calendar.getTimeInMillis());

                    // Only the third task of this batch is marked done. This batch sets no
                    // list_pos, so its rows get -1, and the others keep isdone 0.
                    if(u==2) cv.put(baseRes.getString(R.string.tc_td_isdone), 1);
                    dbh.getWritableDatabase().insertOrThrow(TableName, null, cv);
                }
            }

            // ==========  setup table ""todolist""   END   ===========



            // ==========  setup table ""history""   START ===========
            TableName = baseRes.getString(R.string.db_tbl_history); bDbIsNew = true;
            // Unlike the earlier probes, this cursor is not closed here.
            try {
                crs_anyTable = dbh.getWritableDatabase() .query(TableName, new String[]{"_id"},"",new String[]{},"","","","1");
                bDbIsNew = false;
            } catch(Exception e) {
            }
            if(bDbIsNew) {
                // This CREATE already includes the due-timestamp column that upgradeTables adds to
                // older history tables.
                String SQL_Expression = "CREATE TABLE " + TableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +baseRes.getString(R.string.tc_hist_complete_ts)+" DATE DEFAULT -1," +
                        baseRes.getString(R.string.tc_hist_td_due_ts)+" DATE DEFAULT -1," +
                        baseRes.getString(R.string.tc_hist_grp_name)+" TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_hist_item_name)+" TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_hist_item_desc)+" TEXT DEFAULT ''," +
                        baseRes.getString(R.string.tc_hist_closing_comment) +" TEXT DEFAULT '' )";

                try {
                    // CREATE errors are swallowed here as well, and there is no seeding afterwards
                    // that could throw.
                    dbh.getWritableDatabase().execSQL(SQL_Expression);
                } catch (Exception e) { String msg = ""+e; }


                new ContentValues();
                Calendar.getInstance();
                for(int round=0; round<210; round++) {
                }
            }
            // ==========  setup table ""history""   END   ===========


        upgradeTables(appContext, dbh);

        if( crs_anyTable != null ) crs_anyTable.close();
        // dbh is closed before SyncTimestamps runs; those calls receive only the context.
        dbh.close();

        // Runs after every table above has been set up and the schema upgrade has finished, so the
        // timestamp table exists before its triggers are created.
        SyncTimestamps.createTimestampTable(appContext);
        SyncTimestamps.createTriggers(appContext);

        // Every path that reaches here returns true; exceptions swallowed inside the try blocks
        // above do not change the result.
        return true;
    }

} // class DatabaseInitializer
