/*
 * Reads and writes rows of the history table through a ScheduleDatabase helper, with the table and
 * column names taken from string resources. Queries walk a Cursor from its first row, copy columns
 * into HistoryItem objects, ScheduleEntry objects or ContentValues, and then close the cursor.
 * Export lists the row ids, fetches each row's values through getHistoryValues, and builds one
 * tagged text per row with Base64 field values. Import takes the pieces of one such text, decodes
 * them back into ContentValues and passes them to insertHistory. The static synchronized methods
 * share the HistoryStore class lock; the range query, delete-all, export and import methods do not
 * take that lock themselves.
 */
package schedule.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import app.history.HistoryItem;

/**
 * Operations on the table containing the history of completed items (tasks):
 * - Insert
 * - Update
 * - Delete
 * - Query
 * - Export to and import from tagged texts
 */
@SuppressLint("Range")
public class HistoryStore {


    /**
     *  Delete all entries in history
     * @return true once every row is deleted, however many there were
     */
    public static boolean deleteAllHistory(Activity act, ScheduleDatabase myDbHelper)
    {
        SQLiteDatabase db = myDbHelper
                .getWritableDatabase();
        String table = act.getResources().getString(R.string.db_tbl_history);
        long count = db.delete(table, null, null);

        boolean rv = false;
        // SQLiteDatabase.delete with a null where clause removes every row and returns how many it
        // removed, which is zero for an empty table, so this test also passes when there was
        // nothing to delete.
        if(count >= 0)
            rv = true;

        return rv;

    }


    /**
     * Removes the row whose _id equals rowId. The delete count is ignored, so the result is true
     * whether or not such a row existed.
     */
    public static synchronized boolean deleteHistoryEntry(long rowId, Activity act, ScheduleDatabase myDbHelper) {

        String table = act.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        String[] whereArgs = {rowId + ""};
        SQLiteDatabase db = myDbHelper
                .getWritableDatabase();
        db.delete(table, whereClause, whereArgs);

        return true;

    }

    /**
     * Get history items completed strictly between the given timestamps,
     * newest first
     */
    public static ArrayList<HistoryItem> getHistoryItemsInRange(Context act, ScheduleDatabase myDbHelper, long lowerRange, long upperRange) {

        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        //Init db
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        //Get entries within date range
        String table = act.getString(R.string.db_tbl_history);
        String orderBy = act.getString(R.string.tc_hist_complete_ts) + " DESC";
        // Both bounds are exclusive. With lowerRange 1000 and upperRange 2000, rows stamped 1000
        // or 2000 are left out and a row stamped 1500 is returned.
        String select = "( " + act.getString(R.string.tc_hist_complete_ts) + " > ? ";
        select += " AND " + act.getString(R.string.tc_hist_complete_ts) + " < ? ";
        select += " )";

        // The bounds are bound as text arguments in the same order as the two placeholders: lower
        // first, then upper.
        String sel[] = {lowerRange + "", upperRange + ""};

        String[] tblC = new String[4];
        tblC[0] = "_id";
        tblC[1] = act.getString(R.string.tc_hist_complete_ts);
        tblC[2] = act.getString(R.string.tc_hist_td_due_ts);
        tblC[3] = act.getString(R.string.tc_hist_closing_comment);

        Cursor c = db.query(table, tblC, select,
                sel, null, null, orderBy, null);

        long id;
        long ts;
        int arrIx = 0;
        // moveToFirst is false on an empty result, so the method then returns an empty list, not
        // null.
        if (c != null && c.moveToFirst()) {
            do {
                // Four columns are requested, but only the id and the completion time are read
                // from each row.
                id = new Long(c.getLong(c.getColumnIndex(act.getString(R.string.tc_id))));
                ts = c.getLong(c.getColumnIndex(act.getString(R.string.tc_hist_complete_ts)));

                // Adding at the running index appends, so the list keeps the query's newest-first
                // order.
                items.add(arrIx, new HistoryItem(id, ts));
                ++arrIx;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        return items;
    }



    /**
     * Get history entries completed within the selected period, newest first
     *
     * @param period 1: one day, 2: three days, 3: one week, 4: 31 days, 6: since 1970
     */
    public static synchronized ArrayList<ScheduleEntry> getHistoryEntriesForPeriod(Context act, ScheduleDatabase myDbHelper, int period) {

        ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
        //Init db
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        //Get entries within date range
        String table = act.getResources().getString(R.string.db_tbl_history);
        String orderBy = "`" +
                act.getResources().getString(R.string.tc_hist_complete_ts) + "`" + " DESC";
        String select =  act.getResources().getString(R.string.tc_hist_complete_ts) + " > ?";
        String[] cols = {"*"};

        // The cutoff starts from the current moment with hour, minute and second set to zero,
        // which is the start of today on the local clock before any shift.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // For example, period 3 run at 15:20 on the 10th gives a cutoff of 00:00 on the 3rd. A
        // value with no case, such as 5 or 0, leaves the cutoff at the start of today.
        switch(period)
        {
            case 1:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                calendar.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                calendar.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 6:
                // Only the year, month and day change here. The time fields stay zeroed, so the
                // cutoff is the start of 1 January 1970 in the local time zone, and every row
                // stamped after that passes the '>' test.
                calendar.set(1970, Calendar.JANUARY, 1);
                break;
        }

        String sel[] = {calendar.getTimeInMillis() + ""};

        // All columns are fetched, but only the six history fields below are copied into each
        // entry's values.
        Cursor c = db.query(table, cols, select,
                sel, null, null, orderBy, null);

        Long rowId;
        int arrIx = 0;
        if(c != null && c.moveToFirst())
        {
            do{
                rowId      =   new Long(c.getLong(c.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                ContentValues vals = new ContentValues();
                vals.put(act.getResources().getString(R.string.tc_hist_complete_ts), c.getLong( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_complete_ts))));
                vals.put(act.getResources().getString(R.string.tc_hist_td_due_ts),
                        c.getLong(     c.getColumnIndex(act.getResources().getString(R.string.tc_hist_td_due_ts))) );
                vals.put(act.getResources().getString(R.string.tc_hist_grp_name),
                        c.getString(   c.getColumnIndex(act.getResources().getString(R.string.tc_hist_grp_name))) );
                vals.put(act.getResources().getString(R.string.tc_hist_item_name),
                        c.getString(   c.getColumnIndex(act.getResources().getString(R.string.tc_hist_item_name))) );
                vals.put(act.getResources().getString(R.string.tc_hist_item_desc),
                        c.getString(   c.getColumnIndex(act.getResources().getString(R.string.tc_hist_item_desc))) );
                vals.put(act.getResources().getString(R.string.tc_hist_closing_comment),
                        c.getString(   c.getColumnIndex(act.getResources().getString(R.string.tc_hist_closing_comment))) );
                // Each ScheduleEntry pairs the row id with its copied values. Appending keeps the
                // newest-first order of the query.
                items.add(arrIx, new ScheduleEntry(rowId, vals) );
                ++arrIx;
            }while(c.moveToNext());
        }
        if(c != null)
            c.close();
        return items;
    }



    /**
     * Get content values for a History entry
     * @return the values, or null if no entry has the given id
     */
    public static synchronized ContentValues getHistoryValues(long rowId, Context act, ScheduleDatabase myDbHelper)
    {
        ContentValues ret = new ContentValues();
        String table = act.getResources().getString(R.string.db_tbl_history);
        String[] cols = {"*"};
        String selWhereColName = act.getResources().getString(R.string.tc_id);
        String selWhere        = selWhereColName + " = ?";
        String selectedRowId[] = {rowId + ""};
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        Cursor c = db.query(table, cols, selWhere,
                selectedRowId, null, null, null, null);

        // Only the first matching row is copied. The id itself is not put into the returned
        // values.
        if(c != null && c.moveToFirst())
        {
            ret.put( act.getResources().getString(R.string.tc_hist_complete_ts), c.getLong( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_complete_ts))) );
            ret.put( act.getResources().getString(R.string.tc_hist_td_due_ts), c.getLong( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_td_due_ts))) );
            ret.put( act.getResources().getString(R.string.tc_hist_grp_name), c.getString( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_grp_name))) );
            ret.put( act.getResources().getString(R.string.tc_hist_item_name), c.getString( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_item_name))) );
            ret.put( act.getResources().getString(R.string.tc_hist_item_desc), c.getString( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_item_desc))) );
            ret.put( act.getResources().getString(R.string.tc_hist_closing_comment), c.getString( c.getColumnIndex(act.getResources().getString(R.string.tc_hist_closing_comment))) );
        }
        else
            ret = null;
        if(c != null)
            c.close();
        return ret;
    }

    /**
     *     Update history entry
     *
     * @return always true
     */
    public static synchronized boolean updateHistory(long rowId, ContentValues values, Activity act, ScheduleDatabase myDbHelper)
    {
        String table = act.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        String[] whereArgs = {rowId + ""};
        SQLiteDatabase db = myDbHelper
                .getWritableDatabase();
        // Only the columns present in values are changed. The count that update returns is
        // discarded, so the result is true even when no row has this id.
        db.update(table, values, whereClause, whereArgs);

        return true;
    }

    /**
     * Insert history DB entry
     * @return the new row id
     */
    public static synchronized long insertHistory(ContentValues initialValues, Context act, ScheduleDatabase myDbHelper)
    {
        String table = act.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = myDbHelper
                .getWritableDatabase();
        // insertOrThrow raises an SQLException instead of returning -1 when the insert fails, so
        // callers get either the new row id or an exception.
        return  db.insertOrThrow(table, null, initialValues);
    }



    /**
     * Build one tagged text per history entry for export;
     * null if the table has no entries
     */
    public static ArrayList<String> exportHistoryTexts(Context act, ScheduleDatabase myDbHelper)
    {
        ArrayList<String> items = new ArrayList<String>();

        String table =      act.getResources().getString(R.string.db_tbl_history);
        String tableTag =   act.getResources().getString(R.string.a18f);
        // Only the ids are fetched here. Each row's full values come from a second lookup through
        // getHistoryValues, one query per row.
        String[] cols = { act.getResources().getString(R.string.tc_id) };

        SQLiteDatabase db = myDbHelper
                .getReadableDatabase();

        Cursor c = db.query(table, cols, null,
                null, null, null, null, null);

        Long dbId = null;
        // These resource strings are the delimiters of the text. cLt with cGt opens a field tag,
        // cNl with cGt closes it, and cDr and cNdr surround each entry.
        String cLt = act.getResources().getString(R.string.lt);
        String cNl = act.getResources().getString(R.string.nlt);
        String cGt = act.getResources().getString(R.string.gt);

        String cDr  = act.getResources().getString(R.string.dr);
        String cNdr  = act.getResources().getString(R.string.ndr);

        // the root tag only precedes the first entry
        String cRootTag = act.getResources().getString(R.string.ltt) + tableTag + act.getResources().getString(R.string.nltt);

        int arrIx = 0;
        // An empty table gives null instead of an empty list, so callers must check for null
        // before iterating.
        if(c != null && c.moveToFirst())
        {
            do{
                dbId    =   new Long(   c.getLong( c.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                // Each entry begins with cDr, the row id and cGt. For the first entry this comes
                // right after the root tag.
                cRootTag += cDr + dbId + cGt;
                ContentValues values = getHistoryValues(dbId, act, myDbHelper);
                ScheduleEntry entry = new ScheduleEntry(dbId, values);

                // Each field is wrapped in numbered tags 0 to 5, and its value is Base64 encoded
                // so that tag characters inside user text cannot break the markup. A null text
                // column is written as an empty text, which the import restores as empty.
                cRootTag += cLt + "0" + cGt + BackupHelper.base64Encode("" + entry.getValues().getAsLong(act.getResources().getString(R.string.tc_hist_complete_ts))) + cNl + "0" + cGt;
                cRootTag += cLt + "1" + cGt + BackupHelper.base64Encode(Objects.toString(entry.getValues().getAsString(act.getResources().getString(R.string.tc_hist_grp_name)), "")) + cNl + "1" + cGt;
                cRootTag += cLt + "2" + cGt + BackupHelper.base64Encode(Objects.toString(entry.getValues().getAsString(act.getResources().getString(R.string.tc_hist_item_name)), "")) + cNl + "2" + cGt;
                cRootTag += cLt + "3" + cGt + BackupHelper.base64Encode(Objects.toString(entry.getValues().getAsString(act.getResources().getString(R.string.tc_hist_item_desc)), "")) + cNl + "3" + cGt;
                cRootTag += cLt + "4" + cGt + BackupHelper.base64Encode(Objects.toString(entry.getValues().getAsString(act.getResources().getString(R.string.tc_hist_closing_comment)), "")) + cNl + "4" + cGt;
                // Field 5 holds the due time. The numbers 0 to 5 are the same tag numbers that
                // importHistoryTexts matches on, so the two methods must stay in step.
                cRootTag += cLt + "5" + cGt + BackupHelper.base64Encode("" + entry.getValues().getAsLong(act.getResources().getString(R.string.tc_hist_td_due_ts))) + cNl + "5" + cGt;

                // cNdr closes the entry that the cDr prefix opened.
                cRootTag += cNdr;

                items.add(arrIx, cRootTag);
                ++arrIx;
                // Clearing the text here is why only the first entry carries the root tag: each
                // later entry starts from an empty text.
                cRootTag = "";

            }while(c.moveToNext());
        }
        else
            items = null;
        if(c != null)
            c.close();
        return items;
    }


    /**
     * Parse tagged texts into one history entry and insert it;
     * nothing is inserted if parsing fails
     */
    public static void importHistoryTexts(Activity act, ScheduleDatabase myDbHelper, long rowId, String[] vals)
    {
        ContentValues valuesComplete  = new ContentValues();
        long dueTs;
        long completeTs;
        String cLt = act.getResources().getString(R.string.lt);
        String cGt = act.getResources().getString(R.string.gt);

        try{
            // The row id passed in is stored as the id column, so the inserted row reuses it
            // rather than getting a new one.
            valuesComplete.put(act.getResources().getString(R.string.tc_id), rowId);

            // Each element is matched by its opening tag. Elements that match none of tags 0 to 5
            // are skipped, and a later element with the same tag replaces the earlier value.
            for(String s : vals)
            {
                //completeTs
                if(s.startsWith(cLt + "0" + cGt))
                {
                    // The value is everything after the first '>', so the element must hold only
                    // the opening tag and the Base64 text. A decode that is not a number makes new
                    // Long throw, and the catch below then drops the whole entry.
                    completeTs = new Long(BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())));
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_complete_ts), completeTs);
                }
                else if(s.startsWith(cLt + "1" + cGt))
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_grp_name), BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())) );
                else if(s.startsWith(cLt + "2" + cGt))
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_item_name), BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())) );
                else if(s.startsWith(cLt + "3" + cGt))
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_item_desc), BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())) );
                else if(s.startsWith(cLt + "4" + cGt))
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_closing_comment), BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())) );
                else if(s.startsWith(cLt + "5" + cGt))
                {
                    // Decoded the same way as field 0. A tag that is missing from vals leaves its
                    // column out of the insert.
                    dueTs = new Long(BackupHelper.base64Decode(s.substring((s.indexOf(">") + 1), s.length())));
                    valuesComplete.put(act.getResources().getString(R.string.tc_hist_td_due_ts), dueTs);
                }
            }
        }catch(Exception e) { valuesComplete  = null; }

        // A parse failure skips the insert. Because insertHistory is called outside the try, an
        // SQLException from insertOrThrow still reaches the caller.
        if(valuesComplete != null) {
            HistoryStore.insertHistory(valuesComplete, act, myDbHelper);
        }
    }
}
