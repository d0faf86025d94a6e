package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The folder the user grants through the system's folder picker (Storage Access Framework tree).
 * The granted tree Uri is kept with a persisted permission and stored in the app's preferences.
 * Request codes: 17032 storage access (report / automatic backup), 17033 backup folder,
 * 17034 backup file to restore.
 */
public class FileUriProvider {

    private static final String PREF_TREE_URI = "safTreeUri";
    /**
     * Read and write together: backups are written into the tree, and folderUri accepts only a
     * persisted write grant.
     */
    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    /** The granted folder, or null when none was picked or its permission is gone. */
    public Uri folderUri(Context ctx) {
        String s = prefs(ctx).getString(PREF_TREE_URI, null);
        if (null == s) return null;
        Uri tree = Uri.parse(s);
        // The stored Uri alone is not enough, because the grant can be released after the Uri was
        // stored. Only a persisted grant still listed with write access counts.
        for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions()) {
            // Uri equality compares the full string, so the stored value has to be the tree Uri
            // exactly as the picker returned it.
            if (p.getUri().equals(tree) && p.isWritePermission()) return tree;
        }
        return null;
    }

    public boolean hasStorageAccess(Context ctx) {
        return null != folderUri(ctx);
    }

    public boolean hasFolder(Context ctx) {
        return hasStorageAccess(ctx);
    }

    private void openTree(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for a persistable read and write grant. storeStorageAccess takes it from the
        // result.
        intent.addFlags(RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public void requestStorageAccess(Activity activity) {
        // Storage access and backup folder open the same picker; the result is told apart only by
        // request code, 17032 or 17033.
        openTree(activity, 17032);
    }

    public void chooseDestination(Activity activity) {
        requestStorageAccess(activity);
    }

    public void pickFolder(Activity activity) {
        openTree(activity, 17033);
    }

    /** Opens the file picker for a backup to restore, starting in initialFolder when given. */
    public void restoreFrom(Activity activity, Uri initialFolder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type can be picked. restoreBackup rejects a file whose first line lacks the backup
        // header.
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The initial location is only a hint to the picker.
        if (null != initialFolder) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
        activity.startActivityForResult(intent, 17034);
    }

    public Uri resultUri(Activity activity, Intent data) {
        return (null == data) ? null : data.getData();
    }

    /** Keeps the folder picked in the tree picker: persisted permission and stored Uri. */
    public void storeStorageAccess(Activity activity, Intent data) {
        Uri tree = resultUri(activity, data);
        if (null == tree) return;
        // Throws SecurityException when the result carries no persistable grant for these flags.
        activity.getContentResolver().takePersistableUriPermission(tree, RW);
        // commit writes the preference to disk before returning.
        prefs(activity).edit().putString(PREF_TREE_URI, tree.toString()).commit();
    }

    public void handleResult(Activity activity, Intent data) {
        storeStorageAccess(activity, data);
    }

    /** Keeps read access to a document picked in the file picker. */
    public void grantPermission(Context ctx, Uri uri) {
        if (null == uri) return;
        // Read access only, since a restore never writes the backup file.
        ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** A content Uri (the app's FileProvider) for a file the app wrote under its own storage. */
    public Uri getFileUri(Context ctx, String dirPath, String fileName) {
        // The authority is the package name plus ".provider". The file has to lie under a path the
        // FileProvider's configuration lists, or getUriForFile throws.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", new File(dirPath, fileName));
    }
}
