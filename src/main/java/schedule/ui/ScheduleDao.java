/*
 * Reads and writes rows of a SQLite schedule table through a ScheduleDatabase. The table name and
 * every column name are looked up in the given Context's string resources on each call, not held
 * in constants. The static methods, which share no fields, cover deletes, single-row and filtered
 * reads, insert and update, and a text export and import. exportAll walks all ids, reloads each
 * row through loadValues and writes its fields as tagged base64 pieces numbered 0 to 13;
 * importRecord matches pieces by the same numbers and passes the rebuilt values to insert. insert,
 * and update when hrmin is supplied, copy hrmin into rtcalarm_hrmin for entries whose is4audiovol
 * is 1, so rows of that kind keep the two times equal.
 */
package schedule.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;
import java.util.Objects;

public class ScheduleDao {

    /**
     * Clears the table for every profile in one statement, unlike the two deletes below, which
     * each bind a single value to a ? placeholder.
     */
    public static boolean deleteAll(Context ctx, ScheduleDatabase mDatabase) {
        boolean result = false;

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        // Deletes every row in the schedule table; any count of deleted rows, 0 too, is success.
        result = dbWriter.delete(tbl_schedule, null, null) >= 0;

        return result;
    }

    /**
     * Removes every entry of one profile. The id is bound as a text argument, and since nothing is
     * returned the caller cannot tell whether any row matched.
     */
    public static void deleteByProfileId(long profileId, Context ctx, ScheduleDatabase mDatabase) {
        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        dbWriter.delete(tbl_schedule,
                ctx.getResources().getString(R.string.tc_sch_profile_id) + " = ?",
                new String[] { profileId+"" }
        );
    }

    /**
     * Keys on BaseColumns._ID, as update does, while loadValues and the query methods read the id
     * from the column named by the tc_id resource. Nothing is returned, so an id with no row
     * passes silently.
     */
    public static void deleteById(long _id, Context ctx, ScheduleDatabase mDatabase) {
        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        dbWriter.delete(tbl_schedule,
                BaseColumns._ID + " = ?",
                new String[] { _id+"" }
        );
    }

    /**
     * Returns one string per row, or null when the table is empty or the query yields no cursor.
     * Callers must therefore check for null rather than an empty list, unlike with queryByKind.
     */
    public static ArrayList<String> exportAll(Context ctx, ScheduleDatabase mDatabase) {
        ArrayList<String> result = null;
        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        String a3f = ctx.getResources().getString(R.string.a3f);
        result = new ArrayList<String>();

        SQLiteDatabase dbReader = mDatabase.getReadableDatabase();

        // Fetches only the ids. Each full row is read afterwards through loadValues, so the export
        // costs one extra query per entry.
        Cursor cursor = dbReader
                .query(tbl_schedule,
                        new String[] {
                                ctx.getResources().getString(R.string.tc_id)
                        },
                        null,
                        null, // where args
                        null, // group by
                        null, // having
                        null, // order by
                        null);//limit

        // The tag and record markers come from resources, so the export text follows those
        // resources; importRecord looks up the same lt and gt to read pieces back.
        String lt = ctx.getResources().getString(R.string.lt);
        String nlt = ctx.getResources().getString(R.string.nlt);
        String gt = ctx.getResources().getString(R.string.gt);
        String dr = ctx.getResources().getString(R.string.dr);
        String ndr = ctx.getResources().getString(R.string.ndr);
        // header is written only before the first record
        String preHeader = ctx.getResources().getString(R.string.ltt) + a3f + ctx.getResources().getString(R.string.nltt);
        // Rows are visited in whatever order the id query returns them, since it sets no ORDER BY.
        if ((cursor != null) && cursor.moveToFirst()) {
            int indx = 0;
            Long _id ;
            do {
                _id = cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));
                // Opens the record with dr, the row id and gt. For example, with id 7 the first
                // record is the header, then dr, 7, gt; later records begin directly with dr.
                String entry = preHeader + dr +  _id + gt;

                // When no row has this id, loadValues hands back an empty ContentValues, and every
                // numeric field below then exports as the text null.
                ContentValues entryValues = ScheduleDao.loadValues(_id, ctx, mDatabase);
                ScheduleEntry scheduleEntry = new ScheduleEntry(_id, entryValues);
                // Each field becomes lt, its number, gt, the base64 text of the value, then nlt,
                // the same number and gt. importRecord maps the numbers 0 to 13 back to the same
                // columns, so both lists must change together. A key missing from the values
                // becomes the text null before encoding, except name and desc, which fall back to
                // an empty string.
                entry +=
                        //long
                        lt + "0" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsLong(ctx.getResources().getString(R.string.tc_sch_profile_id)) + "") + nlt + "0" + gt
                                //integer
                                + lt + "1" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_hrmin)) + "") + nlt + "1" + gt
                                +  lt + "2" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin)) + "") + nlt + "2" + gt
                                //booleans
                                +  lt + "3" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_mon)) + "") + nlt + "3" + gt
                                +  lt + "4" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_tue)) + "") + nlt + "4" + gt
                                +  lt + "5" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_wed)) + "") + nlt + "5" + gt
                                +  lt + "6" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_thu)) + "") + nlt + "6" + gt
                                +  lt + "7" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_fri)) + "") + nlt + "7" + gt
                                +  lt + "8" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_sat)) + "") + nlt + "8" + gt
                                +  lt + "9" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_sun)) + "") + nlt + "9" + gt
                                //strings
                                +  lt + "10" + gt + BackupHelper.base64Encode(Objects.toString(scheduleEntry.getValues().getAsString(ctx.getResources().getString(R.string.tc_sch_name)), "")) + nlt + "10" + gt
                                +  lt + "11" + gt + BackupHelper.base64Encode(Objects.toString(scheduleEntry.getValues().getAsString(ctx.getResources().getString(R.string.tc_sch_desc)), "")) + nlt + "11" + gt
                                +  lt + "12" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsInteger(ctx.getResources().getString(R.string.tc_sch_is4audiovol)) + "") + nlt + "12" + gt
                                +  lt + "13" + gt + BackupHelper.base64Encode(scheduleEntry.getValues().getAsLong(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts)) + "") + nlt + "13" + gt
                        ;
                // Closes the record after its fourteen fields.
                entry += ndr;
                // indx always equals the list size here, so add(indx++, entry) appends.
                result.add(indx++, entry);
                preHeader = "";
            } while (cursor.moveToNext());

        } else {
            result = null;
        }

        // Closed on both branches, including when no row was found.
        if (cursor != null) {cursor.close();}

        return result;
    }

    /**
     * Looks up one row by the tc_id column and copies fourteen columns, not the id itself, into a
     * fresh ContentValues under their resource names. When nothing matches, the result is empty
     * rather than null, so callers see missing keys instead of an error.
     */
    public static ContentValues loadValues(long entryId, Context ctx, ScheduleDatabase mDatabase) {
        ContentValues result = null;
        result = new ContentValues();

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        Cursor cursor = dbWriter
                .query(tbl_schedule,
                        new String[] {
                                "*"
                        },
                        ctx.getResources().getString(R.string.tc_id) + " = ?",
                        new String[] { entryId+"" }, // where args
                        null, // group by
                        null, // having
                        null, // order by
                        null);//limit

        // Only the first matching row is read.
        if ((cursor != null) && cursor.moveToFirst()) {
            // Profile id and last-fired timestamp are read as long, name and description as
            // string, and all other columns as int.
            result.put(ctx.getResources().getString(R.string.tc_sch_profile_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_profile_id))));
            result.put(ctx.getResources().getString(R.string.tc_sch_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_hrmin))));
            result.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin))));
            result.put(ctx.getResources().getString(R.string.tc_sch_mon), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_mon))));
            result.put(ctx.getResources().getString(R.string.tc_sch_tue), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_tue))));
            result.put(ctx.getResources().getString(R.string.tc_sch_wed), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_wed))));
            result.put(ctx.getResources().getString(R.string.tc_sch_thu), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_thu))));
            result.put(ctx.getResources().getString(R.string.tc_sch_fri), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_fri))));
            result.put(ctx.getResources().getString(R.string.tc_sch_sat), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_sat))));
            result.put(ctx.getResources().getString(R.string.tc_sch_sun), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_sun))));
            result.put(ctx.getResources().getString(R.string.tc_sch_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_name))));
            result.put(ctx.getResources().getString(R.string.tc_sch_desc), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_desc))));
            result.put(ctx.getResources().getString(R.string.tc_sch_is4audiovol), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_is4audiovol))));
            result.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts))));

        }

        if (cursor != null) {cursor.close();}

        return result;
    }

    /**
     * Returns full entries of one kind, or of every kind, as ScheduleEntry objects. The result is
     * an empty list, never null, when nothing matches, and rows are sorted ascending by hrmin
     * unless order asks otherwise.
     */
    public static ArrayList<ScheduleEntry> queryByKind(int is4audiovol, int order, Context ctx, ScheduleDatabase mDatabase) {
        ArrayList<ScheduleEntry> result = new ArrayList<ScheduleEntry>();

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        String[] mColumns = {"*"};
        String mSelection = null;
        String[] mSelectionArgs = null;
        String mOrdBy = ctx.getResources().getString(R.string.tc_sch_hrmin) + " ASC";

        // Only an is4audiovol of 0 or 1 filters by that column, matching rows whose flag equals that
        // value. Any other value returns every row.
        if(0==is4audiovol || 1==is4audiovol){
            mSelection = ctx.getResources().getString(R.string.tc_sch_is4audiovol) + " = ?";
            mSelectionArgs = new String[]{ is4audiovol+"" };
        }

        // order 1 sorts by the alarm time. Every other value keeps the hrmin sort set above.
        if(1==order){
            mOrdBy = ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin) + " ASC";
        }

        Cursor cursor = dbWriter
                .query(tbl_schedule,
                        mColumns,
                        mSelection,
                        mSelectionArgs, // where args
                        null, // group by
                        null, // having
                        mOrdBy, // order by
                        null);//limit

        if ((cursor != null) && cursor.moveToFirst()) {

            int indx = 0;
            Long _id ;
            do {
                // The id comes from the tc_id column and is passed next to the values, not stored
                // in them.
                _id = cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));

                // Fills the same columns as loadValues except rtcalarm_lastfired_ts, so entries
                // from this query carry no last-fired time.
                ContentValues vals = new ContentValues();
                //long
                vals.put(ctx.getResources().getString(R.string.tc_sch_profile_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_profile_id))));
                //integer
                vals.put(ctx.getResources().getString(R.string.tc_sch_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_hrmin))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin))));
                //booleans (integer)
                vals.put(ctx.getResources().getString(R.string.tc_sch_mon), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_mon))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_tue), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_tue))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_wed), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_wed))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_thu), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_thu))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_fri), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_fri))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_sat), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_sat))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_sun), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_sun))));
                //strings
                vals.put(ctx.getResources().getString(R.string.tc_sch_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_name))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_desc), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_desc))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_is4audiovol), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_is4audiovol))));

                ScheduleEntry entry = new ScheduleEntry(_id, vals);
                result.add(indx++, entry);
            } while (cursor.moveToNext());

        }

        if (cursor != null) {cursor.close();}

        return result;
    }

    /**
     * Returns entries whose rtcalarm_hrmin is not -1 and whose is4audiovol is 0 or 1, optionally
     * limited to one weekday and sorted by alarm time. The result is an empty list when nothing
     * matches.
     */
    public static ArrayList<ScheduleEntry> queryAlarmsByDay(int day, Context ctx, ScheduleDatabase mDatabase) {
        ArrayList<ScheduleEntry> result = new ArrayList<ScheduleEntry>();

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        String[] mColumns = {"*"};
        String mSelection = "";
        String[] mSelectionArgs = null;
        String mOrdBy = ctx.getResources().getString(R.string.tc_sch_hrmin) + " ASC";

        // day uses 1 for Sunday through 7 for Saturday, the same numbering as java.util.Calendar
        // day-of-week values. -1 adds no day test.
        switch(day) {
            case -1:
                break;
            case 1:
                mSelection += ctx.getResources().getString(R.string.tc_sch_sun) + " = 1";
                break;
            case 2:
                mSelection += ctx.getResources().getString(R.string.tc_sch_mon) + " = 1";
                break;
            case 3:
                mSelection += ctx.getResources().getString(R.string.tc_sch_tue) + " = 1";
                break;
            case 4:
                mSelection += ctx.getResources().getString(R.string.tc_sch_wed) + " = 1";
                break;
            case 5:
                mSelection += ctx.getResources().getString(R.string.tc_sch_thu) + " = 1";
                break;
            case 6:
                mSelection += ctx.getResources().getString(R.string.tc_sch_fri) + " = 1";
                break;
            case 7:
                mSelection += ctx.getResources().getString(R.string.tc_sch_sat) + " = 1";
                break;
            default:
                mSelection = "";
        }
        // The joining and is written only after a day test, so for -1 the clause starts directly
        // with the alarm-time test.
        if(day!=-1) {
            mSelection += " and ";
        }
        // Worked example for day 3: the finished selection reads tue column = 1 and rtcalarm_hrmin
        // column <> -1 and ( is4audiovol column IN (?, ?) ), with the two placeholders bound
        // below.
        mSelection += ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin) + " <> -1 ";
        mSelection += " and ( ";
        mSelection += ctx.getResources().getString(R.string.tc_sch_is4audiovol) + " IN (?, ?) ";
        mSelection += ")";
        // Binds is4audiovol to 0 (reminders) and 1 (volume switches), so both kinds come back.
        // The order is reset to rtcalarm_hrmin so results come back in alarm-time order, replacing
        // the hrmin ordering set earlier.
        mSelectionArgs = new String[]{0+"", 1+""};
        mOrdBy = ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin) + " ASC";

        Cursor cursor = dbWriter
                .query(tbl_schedule,
                        mColumns,
                        mSelection,
                        mSelectionArgs, // where args
                        null, // group by
                        null, // having
                        mOrdBy, // order by
                        null);//limit

        if ((cursor != null) && cursor.moveToFirst()) {

            int indx = 0;
            Long _id ;
            do {
                _id = cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));
                // Loads only profile id, both times, is4audiovol and the last-fired timestamp. Day
                // flags, name and description are left out of these entries.
                ContentValues vals = new ContentValues();
                //long
                vals.put(ctx.getResources().getString(R.string.tc_sch_profile_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_profile_id))));
                //integer
                vals.put(ctx.getResources().getString(R.string.tc_sch_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_hrmin))));
                vals.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin))));

                vals.put(ctx.getResources().getString(R.string.tc_sch_is4audiovol), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_is4audiovol))));

                vals.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts))));
                ScheduleEntry entry = new ScheduleEntry(_id, vals);
                result.add(indx++, entry);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {cursor.close();}

        return result;
    }

    /**
     * Writes one row and returns its new row id; insertOrThrow raises an exception on failure
     * instead of returning -1. values must hold is4audiovol, because a missing key yields null and
     * the unboxing in the comparison throws. The caller's ContentValues is changed in place when
     * rtcalarm_hrmin is overwritten.
     */
    public static long insert(ContentValues values, Context ctx, ScheduleDatabase mDatabase) {
        long result = -1;

        // For is4audiovol 1 the alarm time is forced to hrmin. For example, hrmin 600 with
        // rtcalarm_hrmin -1 is stored with 600 in both columns; if hrmin is absent, rtcalarm_hrmin
        // is set to null.
        if (1 == values.getAsInteger(ctx.getResources().getString(R.string.tc_sch_is4audiovol)))
            values.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), values.getAsInteger(ctx.getResources().getString(R.string.tc_sch_hrmin)));

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        result = dbWriter.insertOrThrow(tbl_schedule, null, values);

        return result;
    }

    /**
     * Rebuilds one row from the pieces of an exported record and inserts it under the given _id,
     * so the row keeps its exported id. Pieces whose number matches none of 0 to 13 are ignored,
     * and columns with no piece are left out of the insert.
     */
    public static void importRecord(Context ctx, ScheduleDatabase mDatabase, long _id, String[] record, boolean profilesImported) {
        // persist import
        ContentValues v = new ContentValues();

        String lt = ctx.getResources().getString(R.string.lt);
        String gt = ctx.getResources().getString(R.string.gt);

        // Any exception while decoding or parsing sets v to null and drops the whole record
        // without a message. The insert runs outside this try, so its exceptions do reach the
        // caller.
        try {
            // rec_id
            v.put(ctx.getResources().getString(R.string.tc_id), _id);
            // rec_data
            for (String r : record) {
                // Each piece is matched by its opening tag, and everything after the first '>' up
                // to the end of the piece is base64-decoded, so the piece must hold nothing after
                // the encoded value. Numeric fields are parsed from the decoded text, where an
                // exported null or empty value fails to parse and lands in the catch.
                if (r.startsWith(lt+"0"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_profile_id), new Long(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"1"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_hrmin), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"2"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"3"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_mon), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"4"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_tue), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"5"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_wed), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"6"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_thu), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"7"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_fri), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"8"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_sat), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"9"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_sun), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"10"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_name), BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length())));
                else if(r.startsWith(lt+"11"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_desc), BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length())));
                else if(r.startsWith(lt+"12"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_is4audiovol), new Integer(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
                else if(r.startsWith(lt+"13"+gt))
                    v.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_lastfired_ts), new Long(BackupHelper.base64Decode(r.substring(r.indexOf(">") + 1, r.length()))));
            }
        }catch(Exception e) {v = null;}

        // insert applies its is4audiovol rule here too: an imported rtcalarm_hrmin is replaced by
        // hrmin when is4audiovol is 1. A record without piece 12 makes insert throw.
        if(null != v)
            ScheduleDao.insert(v, ctx, mDatabase);
    }

    /**
     * Updates the row whose BaseColumns._ID equals _id, writing only the keys present in values,
     * and returns true when at least one row was affected.
     */
    public static boolean update(long _id, ContentValues values, Context ctx, ScheduleDatabase mDatabase) {
        boolean result = false;

        String tbl_schedule = ctx.getResources().getString(R.string.tbl_schedule);

        SQLiteDatabase dbWriter = mDatabase.getWritableDatabase();

        String whereClause = BaseColumns._ID + " = ?";
        String[] whereClauseArgs = new String[] {
                _id+""
        };

        // Applies the same rule as insert when the values carry hrmin: an entry with is4audiovol
        // equal to 1 gets rtcalarm_hrmin copied from hrmin, so updates and inserts keep the two
        // columns in step. Values without hrmin leave rtcalarm_hrmin as stored. A missing
        // is4audiovol key makes the unboxing throw.
        if (1 == values.getAsInteger(ctx.getResources().getString(R.string.tc_sch_is4audiovol)) && values.containsKey(ctx.getResources().getString(R.string.tc_sch_hrmin)))
            values.put(ctx.getResources().getString(R.string.tc_sch_rtcalarm_hrmin), values.getAsInteger(ctx.getResources().getString(R.string.tc_sch_hrmin)));

        // An id with no row updates nothing and reports false.
        result = dbWriter.update(tbl_schedule, values, whereClause, whereClauseArgs) > 0;

        return result;
    }
}
