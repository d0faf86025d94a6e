/*
 * Lets the user change the closing comment and completion date of one stored history entry, named
 * by the "id" extra, or delete it. onCreate checks the id and wires the buttons. Each onStart
 * fills the header date and the comment box from HistoryStore. The completeTs and commentLoaded
 * fields keep the user's changes across restarts, such as the return from DatePickerAct. Saving or
 * deleting finishes with RESULT_OK, which ActHistoryLog answers by reloading its list; cancel and
 * a missing id finish with RESULT_CANCELED.
 */
package gmin.app.weekplan.schoolplan.lt.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.DatePickerAct;
import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.ConfirmDialog;
import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.ScheduleItemActions;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import app.history.EntryUpdater;

import java.util.Calendar;

public class ActEditHistoryEntry extends Activity {
	private Activity activity = this;
	DbHelper dbHelper = null;
	Handler handler = null;
	/**
	 * Row id from the launching intent; -1 means no id was given, and onCreate then finishes at
	 * once.
	 */
	long entryId = -1;
	/**
	 * Completion time in milliseconds. It stays -1 until loadEntry copies the stored value or the
	 * date picker sets one, and once set it is never replaced from the database.
	 */
	long completeTs = -1;
	/** Set once the stored comment is in the box; later starts keep what the user typed. */
	boolean commentLoaded = false;

	private ScheduleItemActions itemActions;


	// result of the delete confirmation dialog: ok or cancel
	Handler.Callback deleteCallback = new Handler.Callback() {    // catch msges from confirmation dialogs
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) { // what was clicked in previous dialog?
				case R.id.ok_btn: // ok -> delete
					// Deletes only this entry, by entryId, before reporting RESULT_OK so the
					// caller can reload.
					HistoryStore.deleteHistoryEntry(entryId, activity, dbHelper);
					setResult(Activity.RESULT_OK);
					finish();
					break;

				// ignore, cancelled deletion
				default: // cancel doesn't count, do nothing
					break;
			}
			return false; // message is not consumed
		}
	};


	/**
	 * Acts only when an EditText has focus, because the window token to close the keyboard is
	 * taken from the focused view.
	 */
	private void hideKeyboard() {
			if ((activity.getCurrentFocus() != null)
					&& (activity.getCurrentFocus() instanceof EditText)) {

				InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity .getCurrentFocus().getWindowToken(), 0);
			}
	}


	/**
	 * The comment is always written, so an empty box stores an empty string; the date is added
	 * only when one is known.
	 */
	private void saveEntry(int pressedButton) {
		ContentValues values = new ContentValues();
		String commentText = ((EditText)findViewById(R.id.comment_et)).getText().toString();
		if (commentText == null)
			commentText = "";
		values.put(activity.getString(R.string.tc_hist_closing_comment), commentText);

		if (completeTs != -1) // only when a completion date is known
			values.put(activity.getString(R.string.tc_hist_complete_ts), completeTs);

		HistoryStore.updateHistory(entryId, values, activity, dbHelper);
		hideKeyboard();
		setResult(Activity.RESULT_OK);
		finish();
	}


	/**
	 * Runs on every onStart, also when returning from the date picker. That is why a picked
	 * completeTs and a typed comment must not be overwritten by the database values.
	 */
	private void loadEntry() {
		// A null result means no row was found for entryId, and the screen keeps its layout
		// defaults.
		ContentValues values = HistoryStore.getHistoryValues(entryId, activity, dbHelper);
		if (values == null)
			return;

		Calendar cal = Calendar.getInstance();
		if (completeTs == -1) // if no date was picked yet
			completeTs = values.getAsLong(getString(R.string.tc_hist_complete_ts));
		cal.setTimeInMillis(completeTs);
		String dateStr =  TimeFormatUtil.formatDate(activity, cal);

		((TextView)findViewById(R.id.hdr_label)).setText(dateStr);

		if (!commentLoaded) // only the first start fills the comment box
			((EditText)findViewById(R.id.comment_et)).setText(values.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
		commentLoaded = true;

		new EntryUpdater().update(activity, dbHelper, entryId);

		hideKeyboard();
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadEntry();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Release any resources that were kept open or allocated.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Accepts only results for the request code sent by the header click, and only when all
		// six extras are present, although only y, m and d are read.
		if (requestCode == 13926 && data != null &&
			   data.hasExtra("y") && data.hasExtra("fy") &&
			   data.hasExtra("m") && data.hasExtra("fm") &&
			   data.hasExtra("d") && data.hasExtra("fd")
		   ) {

			Calendar sCal = Calendar.getInstance();
			// The month stays zero-based as Calendar expects, matching the value the header click
			// sent from cal.get(Calendar.MONTH).
			sCal.set(Calendar.YEAR, data.getIntExtra("y", -1));
			sCal.set(Calendar.MONTH, data.getIntExtra("m", -1));
			sCal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1));
			// Pins the time to 12:01 on the picked day; seconds and milliseconds keep the current
			// time's values.
			sCal.set(Calendar.HOUR_OF_DAY, 12);
			sCal.set(Calendar.MINUTE, 1);
			// Once completeTs is set here it is no longer -1, so the next loadEntry keeps the
			// picked date instead of the stored one.
			completeTs = (sCal.getTimeInMillis());
			String dateStr = TimeFormatUtil.formatDate(activity, sCal);
			((TextView) findViewById(R.id.hdr_label)).setText(dateStr);


		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(activity); // must be before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_edit_history_entry);

		entryId = getIntent().getLongExtra("id", -1);
		if (entryId == -1) { // bad call
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// The helper is created only after the id check, which is why onDestroy tests it for null.
		dbHelper = new DbHelper(getApplicationContext());
		handler = new Handler();

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent res = new Intent();
				// Nothing is saved, and the caller gets RESULT_CANCELED, which ActHistoryLog
				// ignores.
				setResult(Activity.RESULT_CANCELED, res);
				finish();
			}
		});

		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The deletion waits for deleteCallback, which acts only when the dialog reports
				// the ok button.
				ConfirmDialog.showConfirmDialog(v, "?", deleteCallback, false);
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEntry(v.getId());
			}
		});

		findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a known completion date there is nothing to start the picker from, so
				// the click is ignored.
				if (completeTs == -1)
					return;

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(completeTs);
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				// The picker gets the label id plus the year, zero-based month and day of the
				// current completion date as its starting point.
				intent.putExtra("svi", R.id.hdr_label);
				intent.putExtra("y", cal.get(Calendar.YEAR));
				intent.putExtra("m", cal.get(Calendar.MONTH));
				intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, 13926);
			}
		});

		this.itemActions = new ScheduleItemActions();
		itemActions.initFooterMenu(activity);

	}

}
