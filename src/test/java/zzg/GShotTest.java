package zzg;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import android.content.ContentValues;
import java.util.Calendar;
import gmin.app.weekplan.schoolplan.lt.R;
import schedule.ui.*;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GShotTest {
  static void shot(Activity a, String name) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    View v = a.getWindow().getDecorView();
    v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    v.layout(0,0,720,1280);
    Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream("/tmp/G_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }
  @Test public void t() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    DbHelper db = new DbHelper(app);
    String[][] e = {{"Essay","handed in","1"},{"Lab report","late by a day","5"},{"Old quiz","","12"}};
    for (String[] x : e) {
      Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(x[2]));
      ContentValues v = new ContentValues();
      v.put(app.getString(R.string.tc_hist_complete_ts), c.getTimeInMillis());
      v.put(app.getString(R.string.tc_hist_td_due_ts), c.getTimeInMillis());
      v.put(app.getString(R.string.tc_hist_item_name), x[0]);
      v.put(app.getString(R.string.tc_hist_item_desc), x[0] + " notes");
      v.put(app.getString(R.string.tc_hist_closing_comment), x[1]);
      HistoryStore.insertHistory(v, app, db);
    }
    shot(Robolectric.buildActivity(gmin.app.weekplan.schoolplan.lt.timeline.ActTimeLine.class).setup().get(), "timeline");
    gmin.app.weekplan.schoolplan.lt.history.ActHistoryLog h = Robolectric.buildActivity(gmin.app.weekplan.schoolplan.lt.history.ActHistoryLog.class).setup().get();
    shot(h, "histlog");
    h.showFooter(1);
    shot(h, "histlog_footer");
    shot(Robolectric.buildActivity(gmin.app.weekplan.schoolplan.lt.history.ActEditHistoryEntry.class, new android.content.Intent(app, gmin.app.weekplan.schoolplan.lt.history.ActEditHistoryEntry.class).putExtra("id", 2L)).setup().get(), "edithist");
  }
}
