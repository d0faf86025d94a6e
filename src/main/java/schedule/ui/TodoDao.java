package schedule.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;
import java.util.Objects;

import app.todolist.TodoItemState;

@SuppressLint("Range")
public class TodoDao {
    /**
     * An id with no row deletes nothing and raises no error.
     */
    public static void deleteById(long id, Context con, ScheduleDatabase SD) {
        String tblName = con.getResources().getString( R.string.tbl_todolist );
        String whereClause = "_id = ?";
        String[] whereArgs = { "" + id };
        SQLiteDatabase db = SD.getWritableDatabase();
        db.delete(tblName, whereClause, whereArgs);
    }
    /**
     * Returns true even when no row has the id. values may hold any subset of columns; the others
     * keep their current values.
     */
    public static boolean updateById(long id, ContentValues values, Context con, ScheduleDatabase SD) {
        String tblName = con.getResources().getString( R.string.tbl_todolist );
        String whereClause = "_id = ?";
        String[] whereArgs = { "" + id };
        SQLiteDatabase db = SD.getWritableDatabase();

        db.update(tblName, values, whereClause, whereArgs);

        return true;
        
    }
    /**
     * Deletes every row. It returns true however many rows were removed, none included.
     */
    public static boolean deleteAll(Context con, ScheduleDatabase SD) {
        String tblName = con.getResources().getString( R.string.tbl_todolist );
        String whereClause = null;  // all
        String[] whereArgs = null;  // all
        SQLiteDatabase db = SD.getWritableDatabase();
        int affected_rows = db.delete(tblName, whereClause, whereArgs);
        if ( 0 > affected_rows )
            return false;
        return true;
    }
    /**
     * insertOrThrow raises SQLException on failure, such as a constraint conflict, instead of
     * returning -1, so the returned value is always a new row id. When values carry the _id
     * column, as importItem's do, that id is used.
     */
    public static long insert(ContentValues values, Context con, ScheduleDatabase schedDb) {
        String tblName = con.getResources().getString( R.string.tbl_todolist );
        SQLiteDatabase db = schedDb.getWritableDatabase();
        long newEntryId = db.insertOrThrow(tblName, null, values);
        
        return newEntryId;
    }


    /**
     * Reads one row by id into a fresh ContentValues holding seven columns, without the id. If no
     * row matches, the result is empty, and any getAs call on it returns null.
     */
    public static ContentValues readValues(long id, Context context, ScheduleDatabase SD) {
        ContentValues cv = new ContentValues();
        String tblName = context.getResources().getString( R.string.tbl_todolist );
        String[] columns = { "*" };
        String whereClause = context.getResources().getString( R.string.tc_id ) + " = ?";
        String[] whereArgs = { "" + id };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        SQLiteDatabase db = SD.getWritableDatabase();
        Cursor c = db.query(tblName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
        if ( null != c && c.moveToFirst() ) {
            cv.put(context.getResources().getString( R.string.tc_td_name ),
                    c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_td_name )) ));
            cv.put(context.getResources().getString( R.string.tc_td_desc ),
                    c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_td_desc )) ));
            cv.put(context.getResources().getString( R.string.tc_td_due_ts ),
                    c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_td_due_ts )) ));
            cv.put(context.getResources().getString( R.string.tc_td_rmd_ts ),
                    c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_td_rmd_ts )) ));
            cv.put(context.getResources().getString( R.string.tc_td_isdone ),
                    c.getInt( c.getColumnIndex( context.getResources().getString( R.string.tc_td_isdone )) ));
            cv.put(context.getResources().getString( R.string.tc_td_list_pos ),
                    c.getInt( c.getColumnIndex( context.getResources().getString( R.string.tc_td_list_pos )) ));
            cv.put(context.getResources().getString( R.string.tc_td_rmd_lastfired_ts ),
                    c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_td_rmd_lastfired_ts )) ));
        }
        if ( null != c )
            c.close();

        return cv;
    }


    /**
     * Lists reminders of not-done items around the current time: mode 0 selects reminder times
     * before now and mode 1 those at or after now, both in ascending reminder order. Times are
     * compared with System.currentTimeMillis, so they are milliseconds. With now at 10000, a
     * reminder at 9000 falls in mode 0 and one at 12000 in mode 1, and any negative reminder time
     * also falls in mode 0. Each entry carries only name, reminder time and last-fired time.
     */
    public static ArrayList<ScheduleEntry> queryReminders(Context context, ScheduleDatabase SD, int mode) {

        ArrayList<ScheduleEntry> seList = new ArrayList<>();

        String tblName = context.getResources().getString( R.string.tbl_todolist );
        String[] columns = { "*" };

        String orderColName1 = context.getResources().getString( R.string.tc_td_due_ts );
        String orderColName2 = context.getResources().getString( R.string.tc_td_list_pos );

        String orderBy = null;
        String whereClause = null;


        if ( 0 == mode ) {
            whereClause = context.getResources().getString( R.string.tc_td_rmd_ts ) + " < ? and "
                    + context.getResources().getString( R.string.tc_td_isdone ) + " = ? ";
        } else if ( 1 == mode ) {
            whereClause = context.getResources().getString( R.string.tc_td_rmd_ts ) + " >= ? and "
                    + context.getResources().getString( R.string.tc_td_isdone ) + " = ? ";
        }


        // The two arguments bind in order to the reminder comparison and the done flag, where 0
        // means not done.
        String[] whereArgs = new String[] { "" + System.currentTimeMillis(), "0" };


        String groupBy = null;
        String having = null;
        orderBy = context.getResources().getString( R.string.tc_td_rmd_ts ) + " ASC";
        String limit = null;
        SQLiteDatabase db = SD.getWritableDatabase();
        Cursor c = db.query(tblName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
        if ( null != c && c.moveToFirst() ) {
            int i = 0;
            do {
                Long id = c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_id )) );

                ContentValues cv = new ContentValues();
                cv.put(context.getResources().getString( R.string.tc_td_name ),
                        c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_td_name )) ));
                cv.put(context.getResources().getString( R.string.tc_td_rmd_ts ),
                        c.getLong( c.getColumnIndex(
                                context.getResources().getString( R.string.tc_td_rmd_ts )) ));
                cv.put( context.getResources().getString( R.string.tc_td_rmd_lastfired_ts ),
                        c.getLong( c.getColumnIndex(
                                context.getResources().getString( R.string.tc_td_rmd_lastfired_ts ) ) ) );

                ScheduleEntry se = new ScheduleEntry(id, cv);

                // Entries are added in cursor order, so the list keeps the SQL sort order.
                seList.add( i, se );
                i++;

            } while ( c.moveToNext() );
        }
        if ( null != c )
            c.close();


        return seList;
    }

    /**
     * The default mode returns undated items plus items due from startTime to endTime inclusive.
     * SQL AND binds tighter than OR, so the clause reads due = -1 OR (due >= start AND due <=
     * end). Sorting by due time then list position puts the -1 items first. Any mode other than 1
     * or 2 uses this default. Entries carry six columns, without the last-fired time.
     */
    public static ArrayList<ScheduleEntry> queryByMode(long startTime, long endTime, Context context, ScheduleDatabase SD, int mode) {

        ArrayList<ScheduleEntry> seList = new ArrayList<>();

        String tblName = context.getResources().getString( R.string.tbl_todolist );
        String[] columns = { "*" };

        String orderColName1 = context.getResources().getString( R.string.tc_td_due_ts );
        String orderColName2 = context.getResources().getString( R.string.tc_td_list_pos );

        String orderBy = null;
        String whereClause = context.getResources().getString( R.string.tc_td_due_ts ) + " == ? OR "
                + context.getResources().getString( R.string.tc_td_due_ts ) + " >= ? AND "
                + context.getResources().getString( R.string.tc_td_due_ts ) + " <= ? ";
        String[] whereArgs = new String[] { "-1", "" + startTime, "" + endTime };
        orderBy = "" + orderColName1 + " ASC, " + orderColName2 + " ASC";
        // Mode 1 ignores the due time and selects by reminder time within the same inclusive
        // range.
        if ( 1 == mode ) {
            whereClause = context.getResources().getString( R.string.tc_td_rmd_ts ) + " >= ? AND "
                    + context.getResources().getString( R.string.tc_td_rmd_ts ) + " <= ? ";
            whereArgs = new String[] { "" + startTime, "" + endTime };
            orderBy = context.getResources().getString( R.string.tc_td_rmd_ts ) + " ASC";
        }
        // Mode 2 ignores the range and returns only undated items in list order.
        if ( 2 == mode ) {
            whereClause = context.getResources().getString( R.string.tc_td_due_ts ) + " = ?";
            whereArgs = new String[] { "-1" };
            orderBy = context.getResources().getString( R.string.tc_td_list_pos ) + " ASC";
        }

        String groupBy = null;
        String having = null;
        String limit = null;
        SQLiteDatabase db = SD.getWritableDatabase();
        Cursor c = db.query(tblName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
        if ( null != c && c.moveToFirst() ) {
            int i = 0;
            do {
                Long id = c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_id )) );

                ContentValues cv = new ContentValues();
                cv.put(context.getResources().getString( R.string.tc_td_name ),
                        c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_td_name )) ));
                cv.put(context.getResources().getString( R.string.tc_td_desc ),
                        c.getString( c.getColumnIndex( context.getResources().getString( R.string.tc_td_desc )) ));
                cv.put(context.getResources().getString( R.string.tc_td_due_ts ),
                        c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_td_due_ts )) ));
                cv.put(context.getResources().getString( R.string.tc_td_rmd_ts ),
                        c.getLong( c.getColumnIndex( context.getResources().getString( R.string.tc_td_rmd_ts )) ));
                cv.put(context.getResources().getString( R.string.tc_td_isdone ),
                        c.getInt( c.getColumnIndex( context.getResources().getString( R.string.tc_td_isdone )) ));
                cv.put(context.getResources().getString( R.string.tc_td_list_pos ),
                        c.getInt( c.getColumnIndex( context.getResources().getString( R.string.tc_td_list_pos )) ));

                ScheduleEntry se = new ScheduleEntry(id, cv);

                seList.add( i, se );
                i++;

            } while ( c.moveToNext() );
        }
        if ( null != c )
            c.close();


        return seList;
    }

    /**
     * Scans the list positions of undated items and keeps the largest, so positions 3, 7 and 5
     * give 7. With no undated items, or only positions of 0 or less, it returns 0.
     */
    public static int maxListPos(Context context, ScheduleDatabase SD) {

        int maxListPos = 0;

        String tblName = context.getResources().getString( R.string.tbl_todolist );
        String[] columns = { context.getResources().getString( R.string.tc_td_list_pos ) };
        String whereClause = context.getResources().getString( R.string.tc_td_due_ts ) + " = ?";
        String[] whereArgs = new String[] { "-1" };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        SQLiteDatabase db = SD.getWritableDatabase();
        Cursor c = db.query(tblName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
        if ( null != c && c.moveToFirst() ) {
            do {
                int i =
                    c.getInt( c.getColumnIndex( context.getResources().getString( R.string.tc_td_list_pos )) );

                if ( i > maxListPos )
                    maxListPos = i;

            } while ( c.moveToNext() );
        }
        if ( null != c )
            c.close();


        return maxListPos;
    }


    /**
     * Returns id and due time of items that are undated (any negative due time) or due strictly
     * between fromTs and toTs, sorted by due time then list position so undated items come first.
     * With fromTs 100 and toTs 200, due times 100 and 200 are excluded while 150 and -1 are
     * included; unlike queryByMode, both bounds are exclusive.
     */
    public static ArrayList<TodoItemState> queryDueBetween(
            Context con,
            ScheduleDatabase SD,
            long fromTs,
            long toTs,
            boolean checkDone)
    {
        ArrayList<TodoItemState> tisList = new ArrayList<>();

        String tblName = con.getResources().getString( R.string.tbl_todolist );

        // An empty column array makes the Android query builder select every column, as "*" would.
        String[] columns = {  };

        String whereClause =
                "( "
                            + con.getString( R.string.tc_td_due_ts ) + " < 0 OR "
                            + " ( "

                                + con.getString( R.string.tc_td_due_ts ) + " > ? "
                                + "   AND "
                                + con.getString( R.string.tc_td_due_ts ) + " < ? "
                            + " )"

                        + ")";


        String[] whereArgs = { "" + fromTs, "" + toTs };

        // The outer parentheses make the added AND apply to both the undated and the dated branch,
        // so with checkDone only items with done flag 0 remain. whereArgs is rebuilt because it
        // must give one value per placeholder, in order.
        if ( checkDone ) {
            whereClause += " AND " + con.getString( R.string.tc_td_isdone ) + " = ? ";

            whereArgs = new String[] { "" + fromTs, "" + toTs, "0" };
        }


        String groupBy = null;
        String having = null;
        String orderBy =
                con.getResources().getString( R.string.tc_td_due_ts )
                        + " ASC, " +
                con.getResources().getString( R.string.tc_td_list_pos )
                        + " ASC";
        String limit = null;
        SQLiteDatabase db = SD.getWritableDatabase();
        Cursor c =
                db.query(tblName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);


        if ( null != c && c.moveToFirst() ) {
            int i = 0;
            do {
                Long id =
                        c.getLong(
                                c.getColumnIndex(
                                        con.getResources().getString( R.string.tc_id )) );

                Long dueTs =
                        c.getLong( c.getColumnIndex( con.getString( R.string.tc_td_due_ts ) ));

                TodoItemState itemState = new TodoItemState(id, dueTs);

                tisList.add(i, itemState);
                i += 1;

            } while ( c.moveToNext() );
        }
        if ( null != c )
            c.close();

        return tisList;

    }

    /**
     * Builds the backup text for the table, one string per row, and returns null when the table is
     * empty or the cursor is null. Each string holds the row-start marker with the id, seven
     * fields tagged 0 to 6 in the order importItem expects, and the row-end marker. The first
     * string alone also carries the table header. Values come from readValues, so each row costs a
     * second query.
     */
    static public ArrayList<String> exportAll(Context c, ScheduleDatabase SD)
    {
        ArrayList<String> tblDataList = null;
        tblDataList = new ArrayList<>();
        int tblDataListIdx = 0;

        String tblExtraInfo = "";

        String tblName = c.getResources().getString( R.string.tbl_todolist );

        String a4f = c.getResources().getString( R.string.a4f );

        Cursor cur = SD.getReadableDatabase().query( tblName, new String[]{c.getResources().getString( R.string.tc_id )}, null, null, null, null, null, null);


        String lt = c.getResources().getString(R.string.lt);
        String nlt = c.getResources().getString(R.string.nlt);
        String gt = c.getResources().getString(R.string.gt);
        String dr = c.getResources().getString( R.string.dr );
        String ndr = c.getResources().getString( R.string.ndr );
        String ltt = c.getResources().getString( R.string.ltt ) + a4f + c.getResources().getString( R.string.nltt );

        boolean bMoreRecords = null != cur ? cur.moveToFirst() : false;
        if ( ! bMoreRecords )
            tblDataList = null;

        while ( bMoreRecords ) {
            long tblRowId = cur.getLong( cur.getColumnIndex( c.getResources().getString( R.string.tc_id ) ) );
            String xml = tblExtraInfo;
            // Numbers are written as decimal text before base64 encoding, and importItem parses
            // them back with new Long or new Integer.
            xml += ltt + dr + tblRowId + gt;

            ContentValues rv = TodoDao.readValues(tblRowId, c, SD);
            ScheduleEntry se = new ScheduleEntry(tblRowId, rv);
            int tag = 0;
            // A null text column is written as an empty text, which the import restores as empty.
            xml += lt +tag+ gt + BackupHelper.base64Encode( Objects.toString( se.getValues().getAsString( c.getResources().getString( R.string.tc_td_name ) ), "" ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( Objects.toString( se.getValues().getAsString( c.getResources().getString( R.string.tc_td_desc ) ), "" ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( "" + se.getValues().getAsLong( c.getResources().getString( R.string.tc_td_due_ts ) ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( "" + se.getValues().getAsLong( c.getResources().getString( R.string.tc_td_rmd_ts ) ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( "" + se.getValues().getAsInteger( c.getResources().getString( R.string.tc_td_isdone ) ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( "" + se.getValues().getAsInteger( c.getResources().getString( R.string.tc_td_list_pos ) ) ) + nlt+tag+gt;
            tag += 1;
            xml += lt +tag+ gt + BackupHelper.base64Encode( "" + se.getValues().getAsLong( c.getResources().getString( R.string.tc_td_rmd_lastfired_ts ) ) ) + nlt+tag+gt;
            tag += 1;

            xml += ndr;

            // tblDataListIdx always equals the list size, so each string goes to the end.
            tblDataList.add( tblDataListIdx++, xml );

            bMoreRecords = cur.moveToNext();

            // the table header precedes only the first record
            ltt = "";
        }

        if ( null != cur )
            cur.close();

        return tblDataList;

    }


    /**
     * Rebuilds one row from its tagged fields and inserts it under tblRowId, so the item keeps its
     * exported id. An entry whose tag matches none of 0 to 6 is ignored, and a field absent from
     * xmlArr is left out of the insert. If decoding or number parsing throws, no row is inserted.
     * The insert lies outside the try, so a conflict such as an existing id raises SQLException to
     * the caller.
     */
    public static void importItem(Context c, ScheduleDatabase SD, long tblRowId, String[] xmlArr, boolean bIgnorePkId)
    {
        ContentValues rv = new ContentValues();

        String lt = c.getResources().getString(R.string.lt);
        String gt = c.getResources().getString(R.string.gt);

        try {

            rv.put( c.getResources().getString( R.string.tc_id ), tblRowId);

            // For an entry that begins with tag 2, the checks for 0 and 1 fail and advance tag to
            // 2, so the third branch matches and stores the due time. Each value runs to the end
            // of the entry, so entries must arrive without their closing tag.
            for ( String xmlEntry : xmlArr ) {
                // the column is selected by the numeric tag index, in export order
                int tag = 0;
                // Each startsWith call advances tag, so the branch order must match the export
                // tag order 0 to 6. The value starts after the first '>', which assumes the
                // opening tag ends with that character.
                if ( xmlEntry.startsWith( lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_name ),
                            BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) );
                else if ( xmlEntry.startsWith( lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_desc ),
                            BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) );
                else if ( xmlEntry.startsWith( lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_due_ts ),
                            new Long( BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) ) );
                else if ( xmlEntry.startsWith(lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_rmd_ts ),
                            new Long( BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) ) );
                else if ( xmlEntry.startsWith(lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_isdone ),
                            new Integer( BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) ) );
                else if ( xmlEntry.startsWith(lt + tag++ + gt ) )
                    rv.put( c.getResources().getString( R.string.tc_td_list_pos ),
                            new Integer( BackupHelper.base64Decode( xmlEntry.substring(
                                    xmlEntry.indexOf( ">" ) + 1,
                                    xmlEntry.length() ) ) ) );
                else if (xmlEntry.startsWith(lt + tag++ + gt))
                    rv.put(c.getResources().getString(R.string.tc_td_rmd_lastfired_ts),
                            new Long(BackupHelper.base64Decode(xmlEntry.substring(
                                    xmlEntry.indexOf(">") + 1,
                                    xmlEntry.length()))));
            }
        } catch ( Exception ex ) {
            // Any failure drops the whole item, including the fields already parsed.
            rv = null;
        }

        if ( null != rv ) {
            TodoDao.insert(rv, c, SD);
        }

    }

}
