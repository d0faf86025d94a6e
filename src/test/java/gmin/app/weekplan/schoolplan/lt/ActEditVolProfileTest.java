/*
 * Robolectric tests for the group editor (ActEditVolProfile), both as reached from the schedule
 * item editor and on its own, covering its stored volume settings. follow clicks a button, peeks
 * at the activity it started for result without removing that request, and builds the activity.
 * giveBack later removes the same request and hands back the child's result, so each follow needs
 * a giveBack on the same parent, in the same order. The first test chains MainActivity, the item
 * editor, the group editor and the colour picker. It then checks the stored colours, the colour a
 * grid cell draws, a rename, and deleting a group.
 */
package gmin.app.weekplan.schoolplan.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ScheduleCellView;
import schedule.ui.VolumeProfileStore;

@RunWith(RobolectricTestRunner.class)
public class ActEditVolProfileTest {

  Application app;
  DbHelper db;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    new DatabaseInitializer(app).initialize("en");
    db = new DbHelper(app);
  }

  /** Starts what the button opens for result, lets the test work it, and hands the result back. */
  static <T extends Activity> T follow(Activity from, int buttonId, Class<T> cls) {
    from.findViewById(buttonId).performClick();
    // Peeking leaves the request in place for giveBack to take later.
    ShadowActivity.IntentForResult req = shadowOf(from).peekNextStartedActivityForResult();
    assertEquals(cls.getName(), req.intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, req.intent).setup().get();
  }

  static void giveBack(Activity from, Activity to) {
    ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
    shadowOf(from).receiveResult(req.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
  }

  static String profileButtonText(Activity editor) {
    return ((TextView) ((ViewGroup) editor.findViewById(R.id.vol_profile_btn_ll)).getChildAt(0)).getText().toString();
  }

  /** The colour drawn near the top of a grid cell. */
  static int drawnColor(ScheduleCellView cell) {
    // The cell is drawn into a bitmap as large as the cell, and one pixel is read at mid-width and
    // one eighth of the height from the top.
    Bitmap bmp = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
    cell.draw(new Canvas(bmp));
    return bmp.getPixel(cell.getWidth() / 2, cell.getHeight() / 8);
  }

  /**
   * Native graphics mode makes drawing actually write pixels, which drawnColor reads back.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void group_createdEditedAndDeleted_fromTheItemEditor() throws Exception {
    ActEditScheduleItemTest.grantAll();
    MainActivity main = MainActivityTest.launch();
    ActEditScheduleItemTest.cell(main, "8:00", Calendar.MONDAY).performLongClick();
    ActEditScheduleItem editor = ActEditScheduleItemTest.editorFrom(main);
    assertEquals("Math", profileButtonText(editor));

    // new group, its colour picked on the hue bar of ColorPickerAct
    ActEditVolProfile prof = follow(editor, R.id.add_profile_btn, ActEditVolProfile.class);
    ((EditText) prof.findViewById(R.id.name_etv)).setText("Biology");
    ColorPickerAct picker = follow(prof, R.id.vp_color_btn, ColorPickerAct.class);
    // Idling lets the picker lay out, so the view has a real width for the touch position.
    shadowOf(Looper.getMainLooper()).idle();
    ColorPickersView cpv = picker.findViewById(R.id.color_picker_v);
    long t = SystemClock.uptimeMillis();
    float x = cpv.getWidth() * 2 / 3f; // two thirds along the hues: blue
    // A down and an up at the same point, 2 px from the top, pick one hue.
    cpv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
    cpv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 2, 0));
    picker.findViewById(R.id.ok_btn).performClick();
    giveBack(prof, picker);
    prof.findViewById(R.id.ok_btn).performClick();
    long id = shadowOf(prof).getResultIntent().getLongExtra("id", -1);
    giveBack(editor, prof);
    assertEquals("Biology", profileButtonText(editor));
    ContentValues cv = VolumeProfileStore.getValuesById(id, app, db);
    // The hue is stored at full strength, 0xFF0000FF.
    assertEquals(0xFF0000FF, (int) cv.getAsInteger(app.getString(R.string.tc_vp_color_h)));
    // the shade keeps Default's brightness, 0xB1 of 0xFF
    assertEquals(0xFF0000B1, (int) cv.getAsInteger(app.getString(R.string.tc_vp_color_b)));

    // the item saved in the new group shows in its colour
    editor.findViewById(R.id.ok_btn).performClick();
    ActEditScheduleItemTest.backTo(main, editor);
    // The cell is drawn in the shade, not in the full-strength hue.
    assertEquals(0xFF0000B1, drawnColor(ActEditScheduleItemTest.cell(main, "8:00", Calendar.MONDAY)));

    // edit the group
    ActEditScheduleItemTest.cell(main, "8:00", Calendar.MONDAY).performLongClick();
    editor = ActEditScheduleItemTest.editorFrom(main);
    prof = follow(editor, R.id.edit_profile_btn, ActEditVolProfile.class);
    assertEquals("Biology", ((EditText) prof.findViewById(R.id.name_etv)).getText().toString());
    ((EditText) prof.findViewById(R.id.name_etv)).setText("Botany");
    prof.findViewById(R.id.ok_btn).performClick();
    giveBack(editor, prof);
    assertEquals("Botany", profileButtonText(editor));

    // delete it: its items go with it, and the editor of one of them closes
    prof = follow(editor, R.id.edit_profile_btn, ActEditVolProfile.class);
    prof.findViewById(R.id.delete_btn).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The result flags the deletion with "dtd" and names the deleted group's id, which the item
    // editor acts on.
    assertTrue(shadowOf(prof).getResultIntent().getBooleanExtra("dtd", false));
    assertEquals(id, shadowOf(prof).getResultIntent().getLongExtra("id", -1));
    giveBack(editor, prof);
    // The open item belonged to the deleted group, so its editor finishes on receiving that
    // result.
    assertTrue(editor.isFinishing());
    ActEditScheduleItemTest.backTo(main, editor);
    // The item went with its group, so Monday 8:00 is empty and the group has no row left.
    assertEquals(null, ActEditScheduleItemTest.cell(main, "8:00", Calendar.MONDAY));
    assertEquals(0, VolumeProfileStore.getValuesById(id, app, db).size());
  }

  @Test
  public void volumeProfile_savesItsStreamVolumes() {
    // Id -1 opens a new group.
    Intent i = new Intent(app, ActEditVolProfile.class).putExtra("id", -1L).putExtra("isav", 1);
    ActEditVolProfile prof = Robolectric.buildActivity(ActEditVolProfile.class, i).setup().get();
    ((EditText) prof.findViewById(R.id.name_etv)).setText("Exam");
    ((SeekBar) prof.findViewById(R.id.vp_music_sb)).setProgress(2);
    ((CheckBox) prof.findViewById(R.id.vp_ring_cb)).setChecked(false);
    prof.findViewById(R.id.ok_btn).performClick();
    ContentValues cv = VolumeProfileStore.getValuesById(shadowOf(prof).getResultIntent().getLongExtra("id", -1), app, db);
    // The new group is stored with is4audiovol set to 1.
    assertEquals(1, (int) cv.getAsInteger(app.getString(R.string.tc_vp_is4audiovol)));
    assertEquals(2, (int) cv.getAsInteger(app.getString(R.string.tc_vp_vol_music)));
    // Music keeps its enabled flag at 1 while ringing, unticked above, is stored as 0; the music
    // level 2 comes from the seek bar's progress.
    assertEquals(1, (int) cv.getAsInteger(app.getString(R.string.tc_vp_music_enabled)));
    assertEquals(0, (int) cv.getAsInteger(app.getString(R.string.tc_vp_ring_enabled)));
  }
}
