/*
 * Keeps a single bookkeeping row, _id 0, that records when schedule data last changed and when it
 * was last uploaded, and lets SQLite triggers stamp changes on their own. createTimestampTable
 * builds the table and seeds row 0, and createTriggers then attaches insert, update and delete
 * triggers to three data tables. Those triggers write the current time into row 0 while its
 * enabled flag equals 1. setTriggersEnabled toggles that flag, touchUpdated stamps by hand,
 * setUploadedTs records an upload in milliseconds, and getUpdatedTs and hasPendingUpload read the
 * row back.
 */
package schedule.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.weekplan.schoolplan.lt.R;

@SuppressLint("Range")
public class SyncTimestamps {

    /**
     * Can be called more than once: IF NOT EXISTS keeps an existing table, and the getUpdatedTs
     * check keeps an existing row 0. It opens and closes its own database helper.
     */
    public static void createTimestampTable(Context context) {

        ScheduleDatabase sd = new ScheduleDatabase(context);

        String tbl = context.getString( R.string.tbl_timestamp );

        // The column order here must match the positional VALUES list of the seed insert below:
        // _id, the enabled flag, then the four timestamp columns.
        String createTblCmd = "CREATE TABLE IF NOT EXISTS " + tbl + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString( R.string.tc_triggers_enabled ) + " INTEGER DEFAULT 1,"
                + context.getString( R.string.tc_db_updt_ts_ntbcp ) + " DATETIME DEFAULT 0,"
                + context.getString( R.string.tc_upload_ts_ntbcp ) + " DATETIME DEFAULT 0,"
                + context.getString( R.string.tc_db_updt_ts_webcal ) + " DATETIME DEFAULT 0,"
                + context.getString( R.string.tc_upload_ts_webcal ) + " DATETIME DEFAULT 0"
                + ")"
                ;

        sd.getWritableDatabase().execSQL(createTblCmd);

        // getUpdatedTs returns -1 only when the query throws or finds no row 0, so the seed row is
        // inserted once.
        long updTs = getUpdatedTs(context, sd);
        if (-1 == updTs)
        {
            // The explicit 0 fixes the _id that every other method addresses with WHERE _id = 0.
            String insTsCmd = "INSERT INTO " + tbl + " VALUES ("
                + "  0, 1, 0, 0, 0, 0"
                + ")"
                ;
            sd.getWritableDatabase().execSQL(insTsCmd);
        }

        sd.close();
    }


    /**
     * Stamps the local-change column of row 0 with SQLite's current UTC time as text, the same
     * value the triggers write; the webcal column is not touched. Errors, such as a missing table,
     * are swallowed.
     */
    public static void touchUpdated(Context context, ScheduleDatabase sd){
        String tbl = context.getString( R.string.tbl_timestamp );
        String setUpdatedTsCmd = "UPDATE " + tbl  + " SET "
                + context.getString( R.string.tc_db_updt_ts_ntbcp ) + "=datetime('now') "
                + "WHERE _id = 0"
                + ";"
                ;
        try {
            sd.getWritableDatabase().execSQL(setUpdatedTsCmd);
        } catch (Exception ex) { }

    }


    /**
     * STRFTIME('%s') turns the stored datetime text into epoch seconds and the SQL multiplies by
     * 1000, so a stamp 90 seconds after the epoch gives 90000 milliseconds. Returns -1 when the
     * query throws or row 0 is absent.
     */
    public static long getUpdatedTs(Context context, ScheduleDatabase sd){
        long result = -1;
        String tbl = context.getString( R.string.tbl_timestamp );
        String getUpdatedTsCmd = "SELECT _id, 1000*STRFTIME('%s', "
                + context.getString( R.string.tc_db_updt_ts_ntbcp )
                + ") AS ts1 FROM " + tbl
                + " WHERE _id = 0"
                + ";"
                ;
        Cursor cur = null;
        try {
            cur = sd.getWritableDatabase().rawQuery(getUpdatedTsCmd, null);
        } catch (Exception ex) {
            cur = null;
            return result;
        }
        if ( null != cur && cur.moveToFirst() ) {
            long rowId = cur.getLong(cur.getColumnIndex("_id"));
            long updatedTs = cur.getLong(cur.getColumnIndex("ts1"));
            cur.close();
            result = updatedTs;
        }
        if ( null != cur )
            cur.close();
        return result;
    }


    /**
     * Returns true only when the change time, converted to milliseconds in SQL, exceeds the upload
     * column, which setUploadedTs fills with a raw millisecond count. For example a change at
     * 120000 and an upload at 60000 give 60000, so true; equal values give 0 and false, as does a
     * failed query or a missing row.
     */
    public static boolean hasPendingUpload(Context context, ScheduleDatabase sd){
        boolean result = false;
        String tbl = context.getString( R.string.tbl_timestamp );
        String getUpdatedTsCmd =
                "SELECT ( \n"
                + "1000*STRFTIME('%s', " + context.getString( R.string.tc_db_updt_ts_ntbcp ) + ")  - " + context.getString( R.string.tc_upload_ts_ntbcp ) + ""
                + ") AS ts1 "
                + "FROM " + tbl + " "
                + "WHERE _id = 0"
                + ";"
                ;
        Cursor cur = null;
        try {
            cur = sd.getWritableDatabase().rawQuery(getUpdatedTsCmd, null);
        } catch (Exception ex) {
            cur = null;
            return result;
        }
        if ( null != cur && cur.moveToFirst() ) {
            long updatedTs = cur.getLong(cur.getColumnIndex("ts1"));
            if ( 0 < updatedTs )
            result = true;
        }
        if ( null != cur )
            cur.close();
        return result;
    }

    /**
     * Describes one watched table: its name resource, the suffix that keeps its three trigger
     * names apart, and whether its triggers also stamp the webcal change column.
     */
    static class TriggerSpec {

        public TriggerSpec(int tableResId, int idSuffix, boolean hasWebcal) {
        	this.tableResId = tableResId;
        	this.idSuffix = idSuffix;
        	this.hasWebcal = hasWebcal;
        }

        int tableResId = 0;
	    int idSuffix = 0;
        boolean hasWebcal = false;
    }

    private static TriggerSpec[] triggerSpecs = {
            new TriggerSpec( R.string.tbl_volprofile,      301, true ),
            new TriggerSpec( R.string.tbl_schedule,        302, false ),
            new TriggerSpec( R.string.db_tbl_history,      304, false )
        };

    /**
     * For each watched table creates delete, update and insert triggers named agt_, agt2_ and
     * agt3_ plus its suffix. With IF NOT EXISTS a trigger that already exists keeps its old body,
     * so editing the SQL here does not change a database that already has it. SQLite requires each
     * watched table to exist when its trigger is created.
     */
    public static void createTriggers(Context context) {

        ScheduleDatabase sd = new ScheduleDatabase(context);

        for ( TriggerSpec triggerSpec : triggerSpecs ) {

            String triggerId = "agt_" + triggerSpec.idSuffix;
            // The WHEN subquery reads the flag without a WHERE, so it relies on the table holding
            // just row 0; any value other than 1 skips the body.
            String createTriggerCmd = "CREATE TRIGGER IF NOT EXISTS " + triggerId + " "
                    + "AFTER DELETE ON " + context.getString( triggerSpec.tableResId ) + " "
                    + "WHEN (SELECT " + context.getString( R.string.tc_triggers_enabled ) + ""
                    + " FROM " + context.getString( R.string.tbl_timestamp ) + ") = 1"
                    + " BEGIN "
                    + "  UPDATE " + context.getString( R.string.tbl_timestamp ) + " "
                    + "    SET " + context.getString( R.string.tc_db_updt_ts_ntbcp ) + "=datetime('now')";
            // The webcal stamp uses %f, seconds with a fractional part, so it is finer than the
            // whole-second datetime('now').
            if ( triggerSpec.hasWebcal )
                createTriggerCmd += ","
                    + context.getString( R.string.tc_db_updt_ts_webcal )
                    + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            createTriggerCmd += "    "
                    + "WHERE _id = 0;"
                    + " END"
                    ;
            sd.getWritableDatabase().execSQL(createTriggerCmd);


            String triggerId2 = "agt2_" + triggerSpec.idSuffix;
            String createTriggerCmd2 = "CREATE TRIGGER IF NOT EXISTS " + triggerId2 + " "
                    + "AFTER UPDATE ON " + context.getString( triggerSpec.tableResId ) + " "
                    + "WHEN (SELECT " + context.getString( R.string.tc_triggers_enabled ) + ""
                    + " FROM " + context.getString( R.string.tbl_timestamp ) + ") = 1"
                    + " BEGIN "
                    + "  UPDATE " + context.getString( R.string.tbl_timestamp ) + " "
                    + "    SET " + context.getString( R.string.tc_db_updt_ts_ntbcp ) + "=datetime('now')";
            if ( triggerSpec.hasWebcal )
                createTriggerCmd2 += ","
                        + context.getString( R.string.tc_db_updt_ts_webcal )
                        + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            createTriggerCmd2 += "    "
                    + "WHERE _id = 0;"
                    + " END"
                    ;
            sd.getWritableDatabase().execSQL(createTriggerCmd2);


            String triggerId3 = "agt3_" + triggerSpec.idSuffix;
            String createTriggerCmd3 = "CREATE TRIGGER IF NOT EXISTS " + triggerId3 + " "
                    + "AFTER INSERT ON " + context.getString( triggerSpec.tableResId ) + " "
                    + "WHEN (SELECT " + context.getString( R.string.tc_triggers_enabled ) + ""
                    + " FROM " + context.getString( R.string.tbl_timestamp ) + ") = 1"
                    + " BEGIN "
                    + "  UPDATE " + context.getString( R.string.tbl_timestamp ) + " "
                    + "    SET " + context.getString( R.string.tc_db_updt_ts_ntbcp ) + "=datetime('now')";
            if ( triggerSpec.hasWebcal )
                createTriggerCmd3 += ","
                        + context.getString( R.string.tc_db_updt_ts_webcal )
                        + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            createTriggerCmd3 += "    "
                    + "WHERE _id = 0;"
                    + " END"
                    ;
            sd.getWritableDatabase().execSQL(createTriggerCmd3);

        }

        sd.close();
    }


    /**
     * Only 1 lets the triggers fire, so writing 0 stops automatic stamping of the watched tables
     * until 1 is written back. val is an int, so it enters the SQL as a plain number. Errors are
     * swallowed.
     */
    public static void setTriggersEnabled(Context context, ScheduleDatabase sd, int val){
        String tbl = context.getString( R.string.tbl_timestamp );
        String setAgtCmd = "UPDATE " + tbl + " "
                + "SET " + context.getString( R.string.tc_triggers_enabled ) + "=" + val + " "
                + "WHERE _id = 0"
                + ";"
                ;
        try {
            sd.getWritableDatabase().execSQL(setAgtCmd);
        } catch (Exception ex) { }
    }


    /**
     * Stores uploadTs unconverted; hasPendingUpload subtracts it from a millisecond value, so
     * callers pass milliseconds since the epoch. Errors are swallowed.
     */
    public static void setUploadedTs(Context c, ScheduleDatabase SD, long uploadTs){

        String tblName = c.getResources().getString( R.string.tbl_timestamp );
        String whereClause = "_id = ?";
        String[] whereArgs = { "0" };
        ContentValues cv = new ContentValues();
        cv.put(
                c.getString( R.string.tc_upload_ts_ntbcp ),
                uploadTs );

        try {
            SD.getWritableDatabase().update(tblName, cv, whereClause, whereArgs);
        } catch (Exception ex) { }
    }

}
