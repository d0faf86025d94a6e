/*
 * Starts the app on Robolectric much as a device would and shows the result as text and as an
 * image rather than asserting anything. start runs the steps in order: it sets up the host,
 * launches MainActivity with a launcher intent, waits up to thirty seconds of wall time for
 * loadDataTask, then walks the window. print and text call each other recursively. print decides
 * how each view is laid out as lines, and text turns a view into a string, so a grid row comes out
 * as its time followed by its cells on one line.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import schedule.ui.ScheduleCellView;

/**
 * The start: runs the app on Robolectric as a device would. It does the host's part only: grants
 * the manifest's install-time permissions, installs the manifest's content providers, launches
 * MainActivity as the launcher does, lets the background load finish, then prints the texts on
 * the screen and saves a PNG of the window to target/StartApp.png.
 * Not run by the normal build; see README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1000dp-port-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        // The androidx startup provider is registered under the package name plus
        // ".androidx-startup", the authority under which androidx.startup looks for its
        // initializers.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The FileProvider's manifest entry is read with GET_META_DATA, so the provider is created
        // with its configured paths and content URIs for files can be built.
        ProviderInfo files = app.getPackageManager().getProviderInfo(
                new ComponentName(app, FileProvider.class), PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(files);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // A wall-clock limit of 30 s. Unlike the tests' 500-round loop, it ends on elapsed time
        // whatever the sleep granularity is.
        long until = System.currentTimeMillis() + 30000;
        while (activity.loadDataTask.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        print(root, "");

        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File png = new File("target", "StartApp.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Prints the visible texts; a horizontal row goes on one line, its cells split by " | ", and
     * each grid row starts with its time from the time bar.
     */
    private static void print(View v, String indent) throws Exception {
        // The time bar is skipped as a view of its own, because its texts are printed as prefixes
        // of the grid rows instead.
        if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.empl_left_bar_ll) return;
        if (v.getId() == R.id.schedule_rows_tl) {
            ViewGroup times = (ViewGroup) v.getRootView().findViewById(R.id.empl_left_bar_ll);
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (i < times.getChildCount() ? text(times.getChildAt(i)) : "") + " | ");
            return;
        }
        // Only horizontal rows with at least two children, whose second child is not a
        // FrameLayout, are flattened onto one line; the other rows are walked into like any group.
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL
                && ((ViewGroup) v).getChildCount() > 1 && !(((ViewGroup) v).getChildAt(1) instanceof FrameLayout)) {
            StringBuilder line = new StringBuilder();
            ViewGroup row = (ViewGroup) v;
            for (int i = 0; i < row.getChildCount(); i++) {
                String t = text(row.getChildAt(i));
                // Children that text returns null for, meaning hidden or non-text leaves, are left
                // out, so they add no empty " | " fields.
                if (t == null) continue;
                if (line.length() > 0) line.append(" | ");
                line.append(t);
            }
            // Lines made only of separators and spaces are dropped. For example, " | " becomes
            // empty after removing "|" and trimming, while "Math | · | Art" is printed.
            if (line.toString().replace("|", "").trim().length() > 0)
                System.out.println(indent + line);
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
            return;
        }
        String t = text(v);
        if (t != null && !t.isEmpty()) System.out.println(indent + t);
    }

    /** The text a view shows: a cell's drawn label, a TextView's text, "·" for an empty cell. */
    private static String text(View v) throws Exception {
        // A null result tells callers to leave the view out entirely, which is different from an
        // empty string.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ScheduleCellView) {
            // The cell's label is read from its private "text" field through reflection.
            // String.valueOf turns a null label into the text "null".
            Field f = ScheduleCellView.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(v));
        }
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        // A group with no children is an empty grid slot, and it is shown as a middle dot so the
        // columns stay in line.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 0) return "·";
        if (v instanceof ViewGroup) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                // Nested groups join the non-empty texts of their children with single spaces.
                if (t != null && !t.isEmpty()) s.append(s.length() > 0 ? " " : "").append(t);
            }
            return s.toString();
        }
        return null;
    }
}
