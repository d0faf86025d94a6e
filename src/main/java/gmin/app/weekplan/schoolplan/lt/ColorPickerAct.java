/*
 * Lets the user pick a colour as hue, saturation and brightness in a ColorPickersView and returns
 * it to the caller. The starting values arrive as "ch", "cs" and "cb" extras and are kept in
 * static fields; the view writes into them through one handler callback and reads them back
 * through the other. On a configuration change the layout is re-inflated and the callbacks and
 * buttons are bound again, so the static values carry the selection into the new view. OK returns
 * the view's current selection in the same three extras, and cancel returns RESULT_CANCELED.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.ThemeUtil;

public class ColorPickerAct  extends Activity {

	Activity activity = this;
	private DatabaseInitializer dbInitializer= null;
	private DbHelper dbHelper=null;

	/**
	 * These are static, so the selection outlives any view that gets replaced; -1 means the caller
	 * passed no value.
	 */
	private static int pickedHue=-1;
	private static int pickedSaturation=-1;
	private static int pickedBrightness=-1;

	private Handler handler=null;

	//read the selection
	Handler.Callback selectedCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// A message without ContentValues is ignored; otherwise its "h", "s" and "b" entries
			// replace the stored selection.
			if (msg.obj==null) {
				return false;
			}
			ContentValues cv=(ContentValues) msg.obj;
			ColorPickerAct.pickedHue = cv.getAsInteger("h");
			ColorPickerAct.pickedSaturation = cv.getAsInteger("s");
			ColorPickerAct.pickedBrightness = cv.getAsInteger("b");

			return false;
		}
	};

	//write the selection
	Handler.Callback selectionWantedCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			ContentValues cv = new ContentValues();
			cv.put("h", ColorPickerAct.pickedHue);
			cv.put("s", ColorPickerAct.pickedSaturation);
			cv.put("b", ColorPickerAct.pickedBrightness);

			// The view is looked up again each time, because a configuration change replaces it
			// with a newly inflated one.
			ColorPickersView view = ((ColorPickersView) ColorPickerAct.this.findViewById(R.id.color_picker_v));
			view.setSelection(cv);
			return false;
		}
	};

	private void initDefaults () {

	}

	private void finishWithSelection() {

		ColorPickersView view = ((ColorPickersView) this.findViewById(R.id.color_picker_v));
		// The result comes from the view's own current selection, not from the static fields.
		ContentValues cv = view.getCurrentSelection();

		//get values
		final Intent intent= new Intent();
		intent.putExtra("ch", cv.getAsInteger("h"));
		intent.putExtra("cs", cv.getAsInteger("s"));
		intent.putExtra("cb", cv.getAsInteger("b"));

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void bindButtons() {
		((ColorPickersView) findViewById(R.id.color_picker_v)).setSelectionCallbacks(selectedCallback, selectionWantedCallback);
		findViewById(R.id.cancel_btn).setOnClickListener(null);
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(null);
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation 0 picks the _h layout and any other value picks the default one.
		// Re-inflating drops the old listeners and callbacks, so bindButtons must run again.
		setContentView(ThemeUtil.getOrientation(this)==0?R.layout.color_picker2_act_h:R.layout.color_picker2_act);

		bindButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(this);
		setContentView(ThemeUtil.getOrientation(this)==0?R.layout.color_picker2_act_h:R.layout.color_picker2_act);
		this.dbInitializer = new DatabaseInitializer(activity);
		this.dbHelper=new DbHelper(getApplicationContext());
		this.handler =new Handler();
		// Each launch overwrites the static selection with the caller's extras.
		pickedHue = getIntent().getIntExtra("ch", -1);
		pickedSaturation = getIntent().getIntExtra("cs", -1);
		pickedBrightness = getIntent().getIntExtra("cb", -1);

		bindButtons();
		initDefaults();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper!=null) {
			dbHelper.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
