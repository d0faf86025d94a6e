package widgets;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;
import android.graphics.*;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import gmin.app.weekplan.schoolplan.lt.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchFTest {
  static void shot(View v, String f) throws Exception {
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }
  @Test
  public void color() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent i = new Intent(app, ColorPickerAct.class).putExtra("ch", -256).putExtra("cs", -9472).putExtra("cb", -4351744);
    ColorPickerAct a = Robolectric.buildActivity(ColorPickerAct.class, i).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ColorPickersView v = a.findViewById(R.id.color_picker_v);
    System.out.println("SIZE " + v.getWidth() + "x" + v.getHeight() + " sel=" + v.getCurrentSelection());
    shot(a.getWindow().getDecorView(), "/tmp/F_color1.png");
    long t = SystemClock.uptimeMillis();
    float x = v.getWidth() / 3f, y = 5;
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("SEL " + v.getCurrentSelection());
    shot(a.getWindow().getDecorView(), "/tmp/F_color2.png");
    a.findViewById(R.id.ok_btn).performClick();
    Intent r = shadowOf(a).getResultIntent();
    System.out.println("RES " + shadowOf(a).getResultCode() + " " + Integer.toHexString(r.getIntExtra("ch",0)) + " " + Integer.toHexString(r.getIntExtra("cs",0)) + " " + Integer.toHexString(r.getIntExtra("cb",0)));
    Intent ti = new Intent(app, TimePickerDlgAct.class).putExtra("h", 8).putExtra("m", 0).putExtra("svi", 5).putExtra("tt", "Start");
    TimePickerDlgAct tp = Robolectric.buildActivity(TimePickerDlgAct.class, ti).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    LinearLayout hr = tp.findViewById(R.id.hr_ll);
    System.out.println("HRS " + hr.getChildCount() + " hdr=" + ((TextView) tp.findViewById(R.id.hdr_time_tv)).getText());
    shot(tp.getWindow().getDecorView(), "/tmp/F_time.png");
  }
}
