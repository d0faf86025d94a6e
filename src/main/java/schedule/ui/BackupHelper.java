package schedule.ui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import gmin.app.weekplan.schoolplan.lt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import storage.FileUriProvider;

/**
 * The backup file: a header line, then one line per record as the DAOs export them (volume
 * profiles, schedule, to-dos, history), each table's first record prefixed by its table tag.
 * The header line carries a SHA-256 hash of the backup password when one was set in the
 * settings; such a backup restores only while the same password is set.
 */
public class BackupHelper {

    /** Restore mode: read the backup and replace the tables' data with it. */
    public static final int MODE_READ = 1;

    /**
     * Restore requires the first line to start with this tag inside ltt/nltt. Changing it makes
     * existing backups unrestorable.
     */
    static final String BACKUP_TAG = "WeekPlanBackup";
    static final String MIME_TYPE = "application/x-binary";

    /**
     * NO_WRAP leaves no line breaks in the result, so an encoded value stays on one backup line.
     */
    public static String base64Encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String base64Decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Writes a backup of all tables. With toFolder set and a folder granted through
     * FileUriProvider, the file goes into that folder; otherwise into the directory dir.
     * @return dir, separator and the file name; null when the backup could not be written
     */
    public static String createBackup(String dir, Context ctx, DbHelper dbh, boolean toFolder) {
        // Locale.US keeps ASCII digits in the name whatever the device locale. Names differ by the
        // second.
        String fileName = "WeekPlan_bcp_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".bcp";
        try {
            String content = buildBackup(ctx, dbh);
            OutputStream out;
            // With no granted folder, or its write permission gone, the file goes into dir.
            Uri folder = toFolder ? new FileUriProvider().folderUri(ctx) : null;
            if (null != folder) {
                // createFile returns null when the provider cannot create the file.
                DocumentFile doc = DocumentFile.fromTreeUri(ctx, folder).createFile(MIME_TYPE, fileName);
                if (null == doc) return null;
                // The provider may change the requested name, for example to avoid a duplicate, so
                // the returned path uses the name it gave.
                fileName = doc.getName();
                out = ctx.getContentResolver().openOutputStream(doc.getUri());
            } else {
                File d = new File(dir);
                // An existing directory is fine. Failing to open the file below ends in null.
                d.mkdirs();
                out = new FileOutputStream(new File(d, fileName));
            }
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            w.write(content);
            // Closing flushes the writer; without it the content may not reach the file.
            w.close();
        } catch (Exception e) {
            return null;
        }
        return dir + File.separator + fileName;
    }

    private static String buildBackup(Context ctx, DbHelper dbh) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The first line is the tag followed by the password hash, or the tag alone when no
        // password is set. Restore reads the hash as the rest of that line.
        sb.append(headerTag(ctx)).append(passwordHash(ctx)).append('\n');
        ArrayList<ArrayList<String>> tables = new ArrayList<>();
        tables.add(VolumeProfileStore.exportProfiles(ctx, dbh));
        tables.add(ScheduleDao.exportAll(ctx, dbh));
        tables.add(TodoDao.exportAll(ctx, dbh));
        tables.add(HistoryStore.exportHistoryTexts(ctx, dbh));
        // An empty table contributes no lines. Each table's first record carries its tag, which
        // restore uses to assign the following lines.
        for (ArrayList<String> records : tables) {
            if (null == records) continue; // an empty table exports null
            for (String r : records) sb.append(r).append('\n');
        }
        return sb.toString();
    }

    /**
     * Replaces the tables' data with the backup at uri (read through the ContentResolver). A
     * file that is not a backup, or a backup made with another password, changes nothing.
     * @param doUI handed to the profile import
     * @return true when the data was restored
     */
    public static boolean restoreBackup(boolean doUI, int mode, Uri uri, Activity act, ScheduleDatabase sd) {
        // Only MODE_READ restores; any other mode returns false.
        if (MODE_READ != mode || null == uri) return false;
        ArrayList<String> lines = new ArrayList<>();
        try {
            InputStream in = act.getContentResolver().openInputStream(uri);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (null != (line = br.readLine())) lines.add(line);
            br.close();
        } catch (Exception e) {
            return false;
        }
        if (lines.isEmpty() || !lines.get(0).startsWith(headerTag(act))) return false;
        String passHash = lines.get(0).substring(headerTag(act).length());
        // A backup without a hash restores under any password. One with a hash restores only while
        // the password set now hashes to the same hex string.
        if (!passHash.isEmpty() && !passHash.equals(passwordHash(act))) return false;

        // The order of these tags gives the table index used by the switch below: 0 profiles, 1
        // schedule, 2 to-dos, 3 history.
        String[] tableTags = {
                tableTag(act, R.string.a2f), tableTag(act, R.string.a3f),
                tableTag(act, R.string.a4f), tableTag(act, R.string.a18f) };
        String dr = act.getString(R.string.dr);
        String ndr = act.getString(R.string.ndr);
        String gt = act.getString(R.string.gt);
        // Matches the nlt text, one or more digits, then the gt text. Both texts are quoted so
        // none of their characters act as regex syntax.
        Pattern fieldEnd = Pattern.compile(Pattern.quote(act.getString(R.string.nlt)) + "\\d+" + Pattern.quote(gt));

        // parse everything first, so that a damaged file changes nothing
        ArrayList<Object[]> records = new ArrayList<>(); // table index, id, fields
        // The table stays -1 until the first tag. A record before any tag fails the whole restore;
        // later untagged lines keep the last table.
        int table = -1;
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty()) continue;
            for (int t = 0; t < tableTags.length; t++) {
                if (line.startsWith(tableTags[t])) { table = t; line = line.substring(tableTags[t].length()); break; }
            }
            int idEnd = line.indexOf(gt);
            // A record is dr, decimal id, gt, fields, ndr. Any line not in that form returns false
            // before anything is deleted.
            if (table < 0 || !line.startsWith(dr) || !line.endsWith(ndr) || idEnd < 0) return false;
            long id;
            // An id that is not a number or overflows a long also fails the whole restore.
            try { id = Long.parseLong(line.substring(dr.length(), idEnd)); } catch (NumberFormatException e) { return false; }
            // Pattern.split drops trailing empty strings, so empty last fields are not in the
            // array.
            String[] fields = fieldEnd.split(line.substring(idEnd + gt.length(), line.length() - ndr.length()));
            records.add(new Object[]{ table, id, fields });
        }

        SQLiteDatabase db = sd.getWritableDatabase();
        // An exception skips setTransactionSuccessful, so endTransaction rolls back the deletes
        // and imports together.
        db.beginTransaction();
        try {
            VolumeProfileStore.deleteAll(act, sd);
            ScheduleDao.deleteAll(act, sd);
            TodoDao.deleteAll(act, sd);
            HistoryStore.deleteAllHistory(act, sd);
            for (Object[] r : records) {
                // The casts match the boxed Integer, Long and String[] stored in each record
                // above.
                long id = (Long) r[1];
                String[] fields = (String[]) r[2];
                switch ((Integer) r[0]) {
                    case 0: VolumeProfileStore.importProfile(act, sd, id, fields, doUI); break;
                    case 1: ScheduleDao.importRecord(act, sd, id, fields, true); break;
                    case 2: TodoDao.importItem(act, sd, id, fields, false); break;
                    default: HistoryStore.importHistoryTexts(act, sd, id, fields);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    private static String headerTag(Context ctx) {
        return tableTagOf(ctx, BACKUP_TAG);
    }

    private static String tableTag(Context ctx, int nameRes) {
        return tableTagOf(ctx, ctx.getString(nameRes));
    }

    private static String tableTagOf(Context ctx, String name) {
        return ctx.getString(R.string.ltt) + name + ctx.getString(R.string.nltt);
    }

    /** SHA-256 of the backup password set in the settings, or "" when none is set. */
    private static String passwordHash(Context ctx) {
        String pass = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getString(ctx.getString(R.string.appBackupPass_shPrefName), "");
        // No password gives "", and the header then holds the tag alone.
        if (null == pass || pass.isEmpty()) return "";
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
