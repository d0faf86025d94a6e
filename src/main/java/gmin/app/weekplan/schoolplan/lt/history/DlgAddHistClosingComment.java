/*
 * Edits only the closing comment of one history entry, named by the "id" extra, and shows as a
 * dialog unless the "md" extra is 0. Each onStart fills in the completion date, item name and
 * comment box from HistoryStore. commentLoaded keeps typed text from being replaced on later
 * starts. The ok button stores the comment through HistoryStore.updateHistory and finishes with
 * RESULT_OK; a missing id finishes with RESULT_CANCELED.
 */
package gmin.app.weekplan.schoolplan.lt.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import java.util.Calendar;

public class DlgAddHistClosingComment extends Activity {
	private Activity activity = this;
	DbHelper dbHelper = null;
	Handler handler = null;
	long entryId = -1;
	int mode = 1; // dlg
	/** Set once the stored comment is in the box; later starts keep what the user typed. */
	boolean commentLoaded = false;


	private void hideKeyboard() {
		if ((activity.getCurrentFocus() != null)
				&& (activity.getCurrentFocus() instanceof EditText)) {

			InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity .getCurrentFocus().getWindowToken(), 0);
		}
	}


	/**
	 * Writes only the comment column, so the stored dates stay untouched; an empty box stores an
	 * empty string.
	 */
	private void saveComment(int pressedButton) {
		ContentValues values = new ContentValues();
		String commentText = ((EditText)findViewById(R.id.comment_et)).getText().toString();
		if (commentText == null)
			commentText = "";
		values.put(activity.getString(R.string.tc_hist_closing_comment), commentText);

		HistoryStore.updateHistory(entryId, values, activity, dbHelper);
		hideKeyboard();
		setResult(Activity.RESULT_OK);
		finish();
	}


	private void loadEntry() {
		// A null result means there is no row for entryId, and the layout defaults stay in place.
		ContentValues values = HistoryStore.getHistoryValues(entryId, activity, dbHelper);
		if (values == null)
			return;

		Calendar cal = Calendar.getInstance();
		// The header shows the stored completion date; this screen offers no way to change it.
		cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
		String dateStr =  TimeFormatUtil.formatDate(activity, cal);

		((TextView)findViewById(R.id.hdr_label)).setText(dateStr);
		String titleStr = ""+values.getAsString(activity.getString(R.string.tc_hist_item_name));
		((TextView)findViewById(R.id.entry_title_tv)).setText(titleStr);
		if (!commentLoaded) // only the first start fills the comment box
			((EditText)findViewById(R.id.comment_et)).setText(values.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
		commentLoaded = true;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entryId = getIntent().getLongExtra("id", -1);
		mode  = getIntent().getIntExtra("md",1); // default - dlg

		// Any md value other than 0, including a missing extra, selects the dialog theme. Either
		// theme is applied before setContentView.
		if (mode == 0) {
			ThemeUtil.applyTheme(activity); // normal activity mode
		} else {
			ThemeUtil.applyDialogTheme(activity); // dlg activity mode
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_edit_history_entry_dlg);

		// The check runs after setContentView, so even a call without an id has its layout set
		// before it finishes.
		if (entryId == -1) { // bad call
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// Created only for a valid id, which is why onDestroy checks it for null.
		dbHelper = new DbHelper(getApplicationContext());
		handler = new Handler();

		// remove desc from TextView, we want large comment box
		findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
		// extend comment box too
		((EditText)findViewById(R.id.comment_et)).setMinLines(4);

		// Only the ok button is wired here; leaving without saving goes through the default back
		// handling.
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveComment(v.getId());
			}
		});

	}


}
