/*
 * Reads, writes, deletes, exports and imports rows of the volume profile table; the table name and
 * most column names come from string resources. Every method is static and opens the database
 * through the given ScheduleDatabase, so no state is kept between calls and callers pass Context
 * and ScheduleDatabase each time. Profiles travel as ContentValues, often wrapped in a
 * ScheduleEntry that holds the row id apart from the values. exportProfiles turns each row into
 * one tagged, Base64-encoded text, and importProfile reads fields back from lines by the same
 * numeric indexes 0 to 15, then stores them through insertProfile.
 */
package schedule.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.weekplan.schoolplan.lt.R;

import java.util.ArrayList;
import java.util.Objects;

// SQLite storage and CRUD helpers for volume profiles.

public class VolumeProfileStore {

    /**
     * Empties the whole volume profile table and reports the outcome as a boolean. Unlike
     * deleteById, it calls nothing in ScheduleDao, so only profile rows are removed here.
     */
    public static boolean deleteAll
        ( Context context
        , ScheduleDatabase sd
        )
    {
        SQLiteDatabase db = sd.getWritableDatabase();
        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        // A null where clause and null arguments make SQLite delete every row of the table and
        // return how many rows it removed, which is zero for an empty table.
        int deleted = db.delete(tblVP, null, null);
        // Any count of removed rows, none included, is success.
        boolean retVal = (0 <= deleted);
        return retVal;
    }
    /**
     * Removes one profile by id, together with the rows that ScheduleDao.deleteByProfileId removes
     * for that same id. Nothing is returned, so an id with no matching row passes without any
     * signal to the caller.
     */
    public static void deleteById
        ( long id
        , Context context
        , ScheduleDatabase sd
        )
    {
        SQLiteDatabase db = sd.getWritableDatabase();
        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        String[] whereArgs = new String[1];
        // The id is turned into text so that it can be bound to the single ? placeholder of the
        // where clause.
        whereArgs[0] = "" + id;

        // The rows that ScheduleDao holds for this profile id are removed first, and only then the
        // profile row itself, so neither delete is skipped when the other finds nothing.
        ScheduleDao.deleteByProfileId(id, context, sd);
        // Delete volume profile
        db.delete(tblVP, "_id = ?", whereArgs);
    }
    /**
     * Builds one text per profile row, in whatever order the query returns rows, since no orderBy
     * is given. Each text is the main wrapper (first row only), the record opener, the id and a
     * closer, then sixteen fields numbered 0 to 15, and finally the record terminator. The method
     * returns null rather than an empty list when the table has no rows or the query gives no
     * cursor, so callers must test for null.
     */
    public static ArrayList<String> exportProfiles(Context context, ScheduleDatabase sd)
    {
        ArrayList<String> retVal = new ArrayList<String>();

        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        // a2f is placed between the two halves of the main wrapper when mainTag is built below.
        String a2f = context.getResources().getString(R.string.a2f);

        String[] columns = new String[1];
        // Only the id column is fetched here; every other value is loaded per row through
        // getValuesById, so each profile costs one extra query.
        columns[0] = context.getResources().getString(R.string.tc_id);

        SQLiteDatabase db = sd.getReadableDatabase();
        Cursor csr = db.query
            ( tblVP
            , columns
            , null // selection
            , null // selectionArgs
            , null // groupBy
            , null // having
            , null // orderBy
            , null // limit
            );

        // Tags
        String tc  = context.getResources().getString(R.string.lt);
        // Going by how they are used below, tc followed by a number and tcc opens a field, tnc
        // followed by the same number and tcc closes it, tcd opens a record and tcx ends it.
        String tnc = context.getResources().getString(R.string.nlt);
        String tcc = context.getResources().getString(R.string.gt);
        String tcd = context.getResources().getString(R.string.dr);
        String tcx = context.getResources().getString(R.string.ndr);

        // Main wrapper
        String mainTag     = context.getResources().getString(R.string.ltt) + a2f + context.getResources().getString(R.string.nltt);

        // Index of the next slot in retVal; it always equals the list size, so each add at this
        // index appends to the end.
        int profileNum = 0;

        if (csr != null && csr.moveToFirst())
        {
            do
            {
                // Go through list of volume profiles; only the first record carries the main wrapper
                String columnPfx = mainTag + tcd;
                // The id read from the cursor is written into the record header and is also used
                // to load this row's values.
                Long id = new Long (csr.getLong(csr.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                columnPfx += id + tcc;

                // getValuesById returns the values without the id column, so the id is passed to
                // ScheduleEntry on its own.
                ContentValues backupProfile = getValuesById(id.longValue(), context, sd);
                ScheduleEntry backupProfileEntry = new ScheduleEntry(id.longValue(), backupProfile);

                // Starting at -1 means that the first ++counter yields 0, so the name becomes
                // field 0 and the last field becomes 15.
                int counter = -1;

                // For the name, the text grows by tc + "0" + tcc, then the Base64 value, then tnc
                // + "0" + tcc; every later field follows the same pattern with its own index.
                ++counter; columnPfx += tc + counter + tcc;
                // A null name is written as an empty text, so it is still written as a field
                // rather than skipped, and the import restores it as empty.
                columnPfx += BackupHelper.base64Encode(Objects.toString(backupProfileEntry.getValues().getAsString(context.getResources().getString(R.string.tc_vp_name)), "")) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                // Integer values are made into text by string concatenation before encoding; a
                // type of 3, for example, is encoded as the text "3".
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_type))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                // Each index here must match the prefix that importProfile tests for the same
                // column: 2 is tc_vp_color_h, 3 is tc_vp_color_s and 4 is tc_vp_color_b.
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_color_h))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_color_s))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_color_b))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                // Indexes 5 to 14 hold each volume column followed by its enabled flag, in the
                // same pairs that importProfile reads back.
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vol_music))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_music_enabled))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vol_ring))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_ring_enabled))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vol_msg))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_msg_enabled))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vol_system))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_system_enabled))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vibrate))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_vibrate_enabled))) + tnc + counter + tcc;

                ++counter; columnPfx += tc + counter + tcc;
                // Field 15 is tc_vp_is4audiovol, the column that getProfilesByKind and
                // getProfileSummaries filter on.
                columnPfx += BackupHelper.base64Encode("" + backupProfileEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_vp_is4audiovol))) + tnc + counter + tcc;

                // The terminator follows field 15, so a reader can tell where one profile's text
                // ends.
                columnPfx += tcx;

                retVal.add(profileNum++, columnPfx);
                // After the first row mainTag is empty, so every later text begins directly with
                // tcd.
                mainTag = "";
            }
            while (csr.moveToNext());
        }
        else
        {
            // An empty table gives null here, not an empty list.
            retVal = null;
        }
        // The cursor is closed on both the filled and the empty path before returning.
        if (csr != null) csr.close();
        return retVal;
    }
    /**
     * Returns the values of the first row whose type column equals 0, with its id stored under
     * tc_id. When no row matches, it returns an empty ContentValues rather than null. It opens a
     * writable database even though it only reads.
     */
    public static ContentValues getDefaultValues(Context context, ScheduleDatabase sd)
    {
        ContentValues retVal = new ContentValues();
        String          tblVP   = context.getResources().getString(R.string.tbl_volprofile);
        String[]        columns = { "*" };
        String      selection   = context.getResources().getString(R.string.tc_vp_type) + " = ?";
        String[]    selectionArgs = new String[1];
        // Type value 0 is the only one this method selects; if several rows have it, only the
        // first row the cursor returns is used, and no order is given.
        selectionArgs[0] = "0";

        SQLiteDatabase db = sd.getWritableDatabase();

        Cursor csr = db.query
                ( tblVP
                        , columns
                        , selection
                        , selectionArgs
                        , null /* groupBy */
                        , null /* having */
                        , null /* orderBy */
                        , null /* limit */
                );
        // Check if cursor has the wanted row:
        if (csr != null && csr.moveToFirst())
        {
            Long id = new Long (csr.getLong(csr.getColumnIndex(context.getResources().getString(R.string.tc_id))));
            // Unlike getValuesById, this map includes the id, so callers can take the row id from
            // the values themselves.
            retVal.put(context.getResources().getString(R.string.tc_id), id);

            retVal.put(context.getResources().getString(R.string.tc_vp_name) , csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_name))));
            retVal.put(context.getResources().getString(R.string.tc_vp_type) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_type))));

            retVal.put(context.getResources().getString(R.string.tc_vp_color_h) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_h))));
            retVal.put(context.getResources().getString(R.string.tc_vp_color_s) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_s))));
            retVal.put(context.getResources().getString(R.string.tc_vp_color_b) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_b))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_music) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_music))));
            retVal.put(context.getResources().getString(R.string.tc_vp_music_enabled) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_music_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_ring) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_ring))));
            retVal.put(context.getResources().getString(R.string.tc_vp_ring_enabled) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_ring_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_msg) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_msg))));
            retVal.put(context.getResources().getString(R.string.tc_vp_msg_enabled) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_msg_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_system) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_system))));
            retVal.put(context.getResources().getString(R.string.tc_vp_system_enabled) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_system_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vibrate) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate))));
            retVal.put(context.getResources().getString(R.string.tc_vp_vibrate_enabled) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_is4audiovol) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_is4audiovol))));
        }
        // The cursor is closed whether or not a row was found.
        if (csr != null) csr.close();
        return retVal;
    }

    /**
     * Returns every profile column except the id for the row with the given id, or an empty
     * ContentValues when no row has that id.
     */
    public static ContentValues getValuesById(long id, Context context, ScheduleDatabase sd)
    {
        ContentValues retVal = new ContentValues();
        String          tblVP   = context.getResources().getString(R.string.tbl_volprofile);
        String[]        columns = { "*" };
        String      selection   = context.getResources().getString(R.string.tc_id) + " = ?";
        String[]    selectionArgs = new String[1];
        // The id is bound as text to the ? in the selection.
        selectionArgs[0] = "" + id;

        SQLiteDatabase db = sd.getWritableDatabase();

        Cursor csr = db.query
                ( tblVP
                        , columns
                        , selection
                        , selectionArgs
                        , null /* groupBy */
                        , null /* having */
                        , null /* orderBy */
                        , null /* limit */
                );
        // Check if cursor has the wanted row:
        if (csr != null && csr.moveToFirst())
        {
            // The id is not put into the map; exportProfiles, for example, pairs it with these
            // values through ScheduleEntry.
            retVal.put(context.getResources().getString(R.string.tc_vp_name) , csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_name))));
            retVal.put(context.getResources().getString(R.string.tc_vp_type) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_type))));

            retVal.put(context.getResources().getString(R.string.tc_vp_color_h) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_h))));
            retVal.put(context.getResources().getString(R.string.tc_vp_color_s) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_s))));
            retVal.put(context.getResources().getString(R.string.tc_vp_color_b) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_b))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_music) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_music))));
            retVal.put(context.getResources().getString(R.string.tc_vp_music_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_music_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_ring) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_ring))));
            retVal.put(context.getResources().getString(R.string.tc_vp_ring_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_ring_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_msg) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_msg))));
            retVal.put(context.getResources().getString(R.string.tc_vp_msg_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_msg_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vol_system) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_system))));
            retVal.put(context.getResources().getString(R.string.tc_vp_system_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_system_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_vibrate) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate))));
            retVal.put(context.getResources().getString(R.string.tc_vp_vibrate_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate_enabled))));

            retVal.put(context.getResources().getString(R.string.tc_vp_is4audiovol) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_is4audiovol))));
        }
        // Closed whether or not a row was found.
        if (csr != null) csr.close();
        return retVal;
    }
    /**
     * Lists profiles as ScheduleEntry objects sorted by name, each holding its id and every other
     * column, and returns an empty list when nothing matches.
     */
    public static ArrayList<ScheduleEntry> getProfilesByKind(int is4audiovol, Context context, ScheduleDatabase sd)
    {
        ArrayList<ScheduleEntry> retVal = new ArrayList<ScheduleEntry>();

        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        String[] columns = {"*"};
        // COLLATE NOCASE makes the sort ignore letter case: "alpha" comes before "Beta", whereas a
        // plain byte order would put "Beta" first because 'B' is lower than 'a'.
        String orderBy = context.getResources().getString( R.string.tc_vp_name ) + " COLLATE NOCASE"; // Sort it
        String selection = null;
        String[] selectionArgs = null;
        // Only values 0 and 1 filter on the is4audiovol column. Any other value returns every
        // profile.
        if (
                1 == is4audiovol
                ||
                0 == is4audiovol
                )
        {
            selection = context.getResources().getString(R.string.tc_vp_is4audiovol) + " = ?";
            selectionArgs = new String[1];
            // For is4audiovol = 1, the selection becomes the is4audiovol column "= ?" with the
            // argument "1"; for a value such as -1 both stay null and no filter is applied.
            selectionArgs[0] = "" + is4audiovol;
        }
        SQLiteDatabase db = sd.getWritableDatabase();

        Cursor csr = db.query
                ( tblVP   // table
                , columns // fields
                , selection // selection
                , selectionArgs// selection args
                , null // group by
                , null // having
                , orderBy // sort order
                , null // limit
                );
        // Index of the next slot; it always equals the list size, so each add appends and the
        // sorted order is kept.
        int currCount = 0;
        if (csr != null && csr.moveToFirst())
        {
            do
            {
                Long id = new Long (csr.getLong(csr.getColumnIndex(context.getResources().getString(R.string.tc_id))));

                // A fresh map per row, without the id, which the ScheduleEntry holds instead.
                ContentValues cv = new ContentValues();
                cv.put(context.getResources().getString(R.string.tc_vp_name) , csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_name))));
                cv.put(context.getResources().getString(R.string.tc_vp_type) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_type))));

                cv.put(context.getResources().getString(R.string.tc_vp_color_h) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_h))));
                cv.put(context.getResources().getString(R.string.tc_vp_color_s) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_s))));
                cv.put(context.getResources().getString(R.string.tc_vp_color_b) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_color_b))));

                cv.put(context.getResources().getString(R.string.tc_vp_vol_music) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_music))));
                cv.put(context.getResources().getString(R.string.tc_vp_music_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_music_enabled))));

                cv.put(context.getResources().getString(R.string.tc_vp_vol_ring) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_ring))));
                cv.put(context.getResources().getString(R.string.tc_vp_ring_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_ring_enabled))));

                cv.put(context.getResources().getString(R.string.tc_vp_vol_msg) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_msg))));
                cv.put(context.getResources().getString(R.string.tc_vp_msg_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_msg_enabled))));

                cv.put(context.getResources().getString(R.string.tc_vp_vol_system) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vol_system))));
                cv.put(context.getResources().getString(R.string.tc_vp_system_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_system_enabled))));

                cv.put(context.getResources().getString(R.string.tc_vp_vibrate) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate))));
                cv.put(context.getResources().getString(R.string.tc_vp_vibrate_enabled) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_vibrate_enabled))));

                cv.put(context.getResources().getString(R.string.tc_vp_is4audiovol) , csr.getInt   (csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_is4audiovol))));

                ScheduleEntry entry = new ScheduleEntry(id, cv);

                // Appends in cursor order, which is the name order given to the query.
                retVal.add(currCount++, entry);
            }
            while (csr.moveToNext());
        }
        if (csr != null) csr.close();
        return retVal;
    }

    /**
     * Same filter and order as getProfilesByKind, but each entry carries only the name and type,
     * which keeps these entries light for list display.
     */
    public static ArrayList<ScheduleEntry> getProfileSummaries(int is4audiovol, Context context, ScheduleDatabase sd)
    {
        ArrayList<ScheduleEntry> retVal = new ArrayList<ScheduleEntry>();

        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        // All columns are fetched, but only the id, name and type are read from each row.
        String[] columns = {"*"};
        String orderBy = context.getResources().getString( R.string.tc_vp_name ) + " COLLATE NOCASE"; // Sort it
        String selection = null;
        String[] selectionArgs = null;
        // As in getProfilesByKind, only 0 or 1 adds a filter; any other value lists every profile.
        if (
                1 == is4audiovol
                ||
                0 == is4audiovol
                )
        {
            selection = context.getResources().getString(R.string.tc_vp_is4audiovol) + " = ?";
            selectionArgs = new String[1];
            selectionArgs[0] = "" + is4audiovol;
        }
        SQLiteDatabase db = sd.getWritableDatabase();

        Cursor csr = db.query
                ( tblVP   // table
                        , columns // fields
                        , selection // selection
                        , selectionArgs// selection args
                        , null // group by
                        , null // having
                        , orderBy // sort order
                        , null // limit
                );
        int currCount = 0;
        if (csr != null && csr.moveToFirst())
        {
            do
            {
                Long id = new Long (csr.getLong(csr.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                ContentValues cv = new ContentValues();
                // Only the name and type go into the map; the other columns are left out of these
                // entries.
                cv.put(context.getResources().getString(R.string.tc_vp_name) , csr.getString(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_name))));
                cv.put(context.getResources().getString(R.string.tc_vp_type) , csr.getInt(csr.getColumnIndex(context.getResources().getString(R.string.tc_vp_type))));
                ScheduleEntry entry = new ScheduleEntry(id, cv);
                retVal.add(currCount++, entry);
            }
            while (csr.moveToNext());
        }
        if (csr != null) csr.close();
        return retVal;
    }
    /**
     * Inserts the given values as a new row and returns its row id. Because insertOrThrow is used,
     * a failed insert such as a constraint conflict throws SQLException instead of returning -1.
     */
    static public long insertProfile(ContentValues values, Context context, ScheduleDatabase sd)
    {
        String tblVP        = context.getResources().getString(R.string.tbl_volprofile);
        SQLiteDatabase db = sd.getWritableDatabase();

        long retVal = db.insertOrThrow(tblVP, null, values);

        return retVal;
    }
    /**
     * Builds one profile from exported lines and inserts it with the given id. The field index in
     * each line's prefix picks the column, and the value is the Base64-decoded text after the
     * first ">" in that line. Lines that match no prefix are ignored, a repeated index overwrites
     * the earlier value, and a field that never appears is simply left out of the insert.
     */
    public static void importProfile (Context context, ScheduleDatabase sd, long id, String[] lines, boolean doUI)
    {
        ContentValues backupProfile = new ContentValues();

        String tc = context.getResources().getString(R.string.lt);
        String tcc = context.getResources().getString(R.string.gt);

        try
        {
            // Pick up fields:
            backupProfile.put(context.getResources().getString(R.string.tc_id), id);
            // Each line is tested against the prefixes in index order, and only the first prefix
            // that matches is applied.
            for (String line : lines)
            {
                // The prefix is tc, the index and tcc together, so the value is taken only from
                // lines that begin with a full field opener.
                if (line.startsWith(tc + "0" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_name)
                        , BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length()))
                        );
                }
                else if (line.startsWith(tc + "1" + tcc))
                {
                    // Because tcc follows the digit in the prefix, lines for fields 10 to 15 do
                    // not match index 1 unless tcc itself starts with a digit.
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_type)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "2" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_color_h)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "3" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_color_s)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "4" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_color_b)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "5" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vol_music)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "6" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_music_enabled)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "7" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vol_ring)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "8" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_ring_enabled)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "9" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vol_msg)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "10" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_msg_enabled)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "11" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vol_system)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "12" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_system_enabled)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "13" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vibrate)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "14" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_vibrate_enabled)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
                else if (line.startsWith(tc + "15" + tcc))
                {
                    backupProfile.put
                        ( context.getResources().getString(R.string.tc_vp_is4audiovol)
                        , new Integer(BackupHelper.base64Decode(line.substring(line.indexOf(">") + 1, line.length())))
                        );
                }
            }
        }
        catch (Exception ee) { backupProfile = null; }

        // backupProfile is null only after an exception during parsing, in which case nothing is
        // inserted.
        if (backupProfile != null)
        {
            // The insert runs outside the try, so a SQLException from insertOrThrow reaches the
            // caller instead of being caught here.
            insertProfile
                ( backupProfile
                , context, sd
                );
        }
    }

    /**
     * Writes only the columns present in values into the row whose _id equals id; columns left out
     * of values keep their stored values.
     */
    public static boolean updateProfile(long id, ContentValues values, Context context, ScheduleDatabase sd)
    {
        String tblVP = context.getResources().getString( R.string.tbl_volprofile );
        String[] whereArgs = new String[1];
        // The id is bound as text to the single ? in the where clause.
        whereArgs[0] = "" + id;

        SQLiteDatabase db = sd.getWritableDatabase();
        // db.update returns how many rows changed, which is at most one when _id is unique.
        int retVal = db.update
            ( tblVP   // table
            , values  // cols/vals
            , "_id = ?"
            , whereArgs// selection args
            );
        // false when no row has the given id.
        return retVal > 0;
    }
}
