/*
 * Tests the HTML week report: writing it from the main menu, showing and sharing it in
 * ActHtmlViewer, and the case where it cannot be written. The saveToFile helper plays the whole
 * picker round trip. It opens the menu entry, checks the folder-picker request, answers with TREE
 * and its read/write grants, then idles until either the viewer is started or an alert appears. A
 * direct call to ReportWriter.generateReport covers records and groups that have no name.
 */
package gmin.app.weekplan.schoolplan.lt;

import static gmin.app.weekplan.schoolplan.lt.MainActivityTest.launch;
import static gmin.app.weekplan.schoolplan.lt.MainActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ReportWriter;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * The document-tree URI handed back as the picked folder; it is only passed through the picker
     * result.
     */
    static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWeekPlan");

    /** Menu save-to-file: the first time the folder picker opens; the user picks a folder. */
    static void saveToFile(MainActivity activity) throws Exception {
        menu(activity, R.id.app_opt_save2file, true);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result is routed back to the activity by this request code.
        assertEquals(17032, picker.requestCode);
        // Clears the picker from the plain started-activities list, so the next
        // getNextStartedActivity call in a test returns what follows the picker. In the
        // unwritable-folder test, that call returning null relies on this.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // peekNextStartedActivity does not consume the intent, so the test can still read it
        // afterwards. The wait is capped at 500 rounds of 20 ms, the same budget waitLoaded uses.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveToFile_writesTheWeek_viewerShowsAndSharesIt() throws Exception {
        MainActivity activity = launch();
        saveToFile(activity);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActHtmlViewer.class.getName(), view.getComponent().getClassName());
        // The viewer gets the report's file path in the "fp" extra, and the test reads the file
        // from that path.
        File report = new File(view.getStringExtra("fp"));
        String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains(".gc3") && html.contains("</body></html>"));
        assertTrue(html.contains(">Math<") && html.contains(">Chemistry<") && html.contains(">Music<"));

        ActHtmlViewer viewer = Robolectric.buildActivity(ActHtmlViewer.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(report.getAbsolutePath(), ((TextView) viewer.findViewById(R.id.hdr_label)).getText().toString());
        viewer.findViewById(R.id.share_btn).performClick();
        // Share starts a chooser; the real ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", share.getData().getScheme());
        // The same content URI has to appear both as the intent data and as EXTRA_STREAM.
        assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void report_lessonAndProfileWithoutName_isWrittenWithEmptyLabel() throws Exception {
        // A plain Activity is enough as the context, because generateReport is called directly and
        // only needs to start the viewer.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DatabaseInitializer(activity).initialize("en");
        DbHelper db = new DbHelper(activity);
        // no profile has a name; the seeded Arts lesson has none either
        ContentValues cv = new ContentValues();
        cv.putNull(activity.getString(R.string.tc_vp_name));
        // A null where clause updates every row, so every profile ends up with a null name.
        db.getWritableDatabase().update(activity.getString(R.string.tbl_volprofile), cv, null, null);

        String name = ReportWriter.generateReport(activity, db);
        File report = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("fp"));
        // generateReport returns only the file name, which has to match the last part of the path
        // given to the viewer.
        assertEquals(name, report.getName());
        String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains(">Physics<") && html.endsWith("</body></html>"));
        // Missing names must be written as empty labels, not as the text "null".
        assertFalse(html.contains(">null<"));
        db.close();
    }

    @Test
    public void viewerWithoutFile_loadsNothing() {
        // No intent extras, so there is no "fp" path, and the web view never gets a URL.
        ActHtmlViewer viewer = Robolectric.buildActivity(ActHtmlViewer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(((WebView) viewer.findViewById(R.id.web_view)).getUrl());
    }

    @Test
    public void saveToFile_folderNotWritable_showsNotSaved() throws Exception {
        MainActivity activity = launch();
        // a plain file where the report folder should be, so no report can be written there
        File dir = new File(DatabaseInitializer.getConfigValue(activity, new DbHelper(activity),
                activity.getString(R.string.appCfg_bcp_path)));
        dir.mkdirs();
        new File(dir, "HTML").createNewFile();

        saveToFile(activity);

        // Nothing was started after the picker, so no viewer opened; the failure shows only as the
        // alert below.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("!", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.text_file_not_saved), shadowOf(dialog).getMessage().toString());
    }
}
