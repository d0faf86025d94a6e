/*
 * Shows history entries as a RecyclerView list, filtered by a period code and an optional search
 * text. A footer panel shows one entry's details and an edit action, and selected rows can be
 * deleted together. reloadList is the only place the list is built: it fetches the entries for
 * historyLimit, filters them by searchText, shortens comments and installs a new HistoryAdapter.
 * The period menu, the search box, deletion, onResume and an OK result from ActHistoryEntry
 * editing all end by calling it. historyLimit is read from and saved to the package's
 * SharedPreferences, so the chosen period survives restarts.
 */
package gmin.app.weekplan.schoolplan.lt.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.R;

import schedule.ui.ConfirmDialog;
import schedule.ui.DatabaseInitializer;
import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.PopupDialogHelper;
import schedule.ui.ScheduleEntry;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;

import app.history.EntryUpdater;
import app.history.HistoryAdapter;
import app.history.HistoryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActHistoryLog extends Activity {
	private   RecyclerView rowsView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;

	/**
	 * Sent with the edit screen's intent and checked in onActivityResult; the two uses must match
	 * for edits to reload the list.
	 */
	private final int editEntryRequestCode = 6895;
	private DbHelper dbHelper;
	private Handler handler;

	private Activity activity = this;
	/**
	 * Null or empty shows every entry of the period; the search box sets real text only from two
	 * characters on.
	 */
	private String searchText = null;
	private boolean busy = false;
	/**
	 * Period code passed to HistoryStore.getHistoryEntriesForPeriod. limitCallback and
	 * updateLimitIcon only handle the values 1, 2, 3, 4 and 6.
	 */
	private int historyLimit = 3; // 3 -> 7 days


	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) { // what was clicked in previous dialog?
				// delete
				case R.id.ok_btn:
					// Deletes every row the adapter reports as selected, one call per id, then
					// rebuilds the list with a new adapter.
					List<Long> ids=((HistoryAdapter) adapter).getSelectedIds();
					for(Long id : ids) {
						HistoryStore.deleteHistoryEntry(id, activity, dbHelper);
					}
					reloadList();
					break;

				default:
					break;
			}
			return false; // message is not consumed
		}
	};


	Handler.Callback limitCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				// Maps the chosen menu item to a period code. An id outside these five leaves
				// historyLimit unchanged but still saves and reloads.
				case R.id.limit_today:
					historyLimit=1;
					break;

				case R.id.limit_in2days: // in 2 days
					historyLimit=2;
					break;

				case R.id.limit_in7days: // in 7 days
					historyLimit=3;
					break;

				case R.id.limit_inMonth: // in a month
					historyLimit=4;
					break;

				case R.id.limit_all:
					historyLimit=6;
					break;
			}
			// save
			try {
				// A failed save is swallowed, so the new period still applies now but may not be
				// restored on the next start.
				SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(getString(R.string.appShPref_viewHistoryLogLen), historyLimit);
				editor.commit();
			} catch (Exception ex5) {}

			updateLimitIcon();
			reloadList();
			return true;
		}
	};


	/**
	 * Sizes the footer from the screen height. For a 2000 px screen the minimum becomes 670 px and
	 * the layout height 660 px; heights of 20 or less leave the footer untouched.
	 */
	private void adjustFooterHeight() {
		int screenHeight = ThemeUtil.getScreenHeight(activity);
		int minHeight=0;
		if (screenHeight > 20) {
			minHeight = (int) (screenHeight * 0.335F);
			findViewById(R.id.fotter_infobar_rl).setMinimumHeight(minHeight);
		}
		if (screenHeight > 20) {
			int footerHeight = (int) (screenHeight * 0.330F);
			findViewById(R.id.fotter_infobar_rl).getLayoutParams().height = footerHeight;
		}
	}

	/**
	 * Gives the list at least the screen width minus twice the dialog margin, for example 1080 - 2
	 * x 24 = 1032 px; widths of 10 or less are ignored.
	 */
	private void adjustListWidth() {
		int screenWidth = ThemeUtil.getScreenWidth(activity);
		if (screenWidth > 10) {
			findViewById(R.id.rows_recycler_view).setMinimumWidth(screenWidth - (getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2));
		}
	}

	private void reloadList() {
		// Any open footer is closed first, because the entry it shows may be filtered out or
		// deleted by this reload.
		hideFooter(activity);
		SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

		ArrayList<HistoryItem> items = new ArrayList<>();
		Calendar calOrigDate = Calendar.getInstance();
		int cnt = 0;
		// The entries are fetched again on every call; nothing is cached between reloads.
		List<ScheduleEntry> entries = HistoryStore.getHistoryEntriesForPeriod(activity, dbHelper, historyLimit);
		String desc;
		boolean include;
		String groupSubItemDelimiter = "";

		for (ScheduleEntry entry : entries) {
			include = true;
			groupSubItemDelimiter = "";

			if (entry.getValues().getAsString(getString(R.string.tc_hist_grp_name)) != null  &&
				!entry.getValues().getAsString(getString(R.string.tc_hist_grp_name)).isEmpty() &&
				entry.getValues().getAsString(getString(R.string.tc_hist_item_name)) != null &&
				!entry.getValues().getAsString(getString(R.string.tc_hist_item_name)).isEmpty()) {
				// The "/ " separator goes before the item name only when both the group name and
				// the item name are non-empty.
				groupSubItemDelimiter="/ ";
			}

			// An entry matches when searchText appears in its formatted due date, group name, item
			// name, description or closing comment. String.contains is case-sensitive, so "Math"
			// does not match "math".
			if (searchText != null && !searchText.isEmpty()) {  // search param submitted
				// A due timestamp of -1 means no due date. That rules out a date match, but the
				// text fields below can still match.
				if (entry.getValues().getAsLong(getString(R.string.tc_hist_td_due_ts)) != -1) {
					// item has due date
					calOrigDate.setTimeInMillis(entry.getValues().getAsLong(getString(R.string.tc_hist_td_due_ts)));
					// The date is compared in the same localized form TimeFormatUtil produces, so
					// part of a date typed in that form can match.
					desc = TimeFormatUtil.formatDate(activity, calOrigDate);
					include = desc.contains(searchText);
				} else {
					include = false;
				}

				// last chance
				if (!include && entry.getValues().getAsString(getString(R.string.tc_hist_grp_name)) != null &&
					entry.getValues().getAsString(getString(R.string.tc_hist_grp_name)).contains(searchText))
					include = true;
				if (!include &&
					entry.getValues().getAsString(getString(R.string.tc_hist_item_name)) != null &&
					entry.getValues().getAsString(getString(R.string.tc_hist_item_name)).contains(searchText))
					include = true;
				if (!include &&
					entry.getValues().getAsString(getString(R.string.tc_hist_item_desc)) != null &&
					entry.getValues().getAsString(getString(R.string.tc_hist_item_desc)).contains(searchText))
					include = true;
				if (!include &&
					entry.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null &&
					entry.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(searchText))
					include = true;

			}

			if (include) {
				String closingNote=entry.getValues().getAsString(getString(R.string.tc_hist_closing_comment)); // comment; abbreviate
				// Comments over 50 characters are cut to 47 plus "...", so a 60-character comment
				// shows as exactly 50 characters. Shorter comments and null pass unchanged.
				if (closingNote != null && closingNote.length() > 50) {
					closingNote=closingNote.substring(0, 50-3) + "...";
				}

				HistoryItem item=new HistoryItem(
				entry.getRowId(),
				entry.getValues().getAsLong(getString(R.string.tc_hist_td_due_ts)),
				entry.getValues().getAsString(getString(R.string.tc_hist_grp_name)),
				groupSubItemDelimiter+entry.getValues().getAsString(getString(R.string.tc_hist_item_name)),
				closingNote
				);

				// cnt always equals the list size here, so rows keep the order HistoryStore
				// returned.
				items.add(cnt, item);
				cnt++;
			}
		}

		// A new adapter replaces the old one on every reload, so the previous adapter's selection
		// is no longer used.
		adapter=new HistoryAdapter(this, items);
		rowsView.setAdapter(adapter);
	}



	private void hideFooter(Activity activity) {
		// Does nothing if the footer is already hidden. Otherwise it plays the hide animation and
		// sets GONE only when the animation ends.
		if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_hide_fotter_infobar);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					(activity.findViewById(R.id.fotter_infobar)).setVisibility(View.GONE); // update layout
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			(activity.findViewById(R.id.fotter_infobar)).startAnimation(anim);
		}
	}


	private void updateLimitIcon() {
		int iconResId=-1;
		// Picks the theme attribute for the period's icon. For any other code the method returns
		// early and the button keeps its current image.
		switch (historyLimit) {
			case 1:
				iconResId = R.attr.ic_listlen_0d_drawable;
				break;

			case 2:
				iconResId = R.attr.ic_listlen_2d_drawable;
				break;

			case 3:
				iconResId = R.attr.ic_listlen_7d_drawable;
				break;

			case 4:
				iconResId = R.attr.ic_listlen_30d_drawable;
				break;

			case 6:
				iconResId = R.attr.ic_listlen_all_drawable;
				break;
		}
		// update
		if (iconResId == -1) return;
		(findViewById(R.id.top_right_btn)).setBackgroundResource(ThemeUtil.resolveResourceId(activity, R.attr.todoRowBackground));
		(findViewById(R.id.top_right_btn)).setClickable(false);
		((ImageView)findViewById(R.id.top_right_btn)).setImageResource(ThemeUtil.resolveResourceId(activity, iconResId));
	}


	public void showFooter(long entryId) {
		// Loads the entry by row id; a missing row leaves the footer as it was.
		ContentValues values = HistoryStore.getHistoryValues(entryId, activity, dbHelper);
		if (values == null)
			return;

		adjustFooterHeight();

		Calendar cal = Calendar.getInstance();
		// The footer shows the completion date, while the list rows are built from the due date.
		cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
		String dateStr = TimeFormatUtil.formatDate(activity, cal);
		((TextView) findViewById(R.id.fotter_ib_tv1)).setText(dateStr);
		String retComment = values.getAsString(activity.getString(R.string.tc_hist_closing_comment));
		// A null or empty comment hides its text view instead of leaving a blank line.
		if (retComment != null && !retComment.isEmpty()) {
			((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText(retComment);
			((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);

		} else {
			((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText("");
			((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
		}

		new EntryUpdater().update(activity, dbHelper, entryId);

		// edit button
		findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideFooter(activity);

				Intent intent = new Intent(activity, ActEditHistoryEntry.class);
				intent.putExtra("id", entryId);
				startActivityForResult(intent, editEntryRequestCode);
			}
		});


		(findViewById(R.id.fotter_infobar)).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar);
		((LinearLayout) activity.findViewById(R.id.fotter_textinfo_bar_ll)).startAnimation(anim);   // apply to 'textInfoBar' & 'buttonBar'
		((ImageView) activity.findViewById(R.id.fotter_edit_btn)).startAnimation(anim);
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Checks that the response is valid
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Only an OK result from the edit screen reloads the list. Save and delete there return
		// OK; cancel does not.
		if (requestCode == editEntryRequestCode) {
			reloadList();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size changes on rotation, so both size rules are applied again.
		adjustListWidth();
		adjustFooterHeight();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Database setup runs before dbHelper is created or used for any query.
		new DatabaseInitializer(activity).initialize("en");
		ThemeUtil.applyTheme(activity); // must be before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_history_log);
		(findViewById(R.id.fotter_infobar)).setVisibility(View.GONE);

		dbHelper = new DbHelper(getApplicationContext());
		handler = new Handler();
		busy = false;


		try {
			SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// Falls back to code 3 when nothing is stored; a read failure is swallowed and keeps
			// the field's initial 3.
			historyLimit = sp.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
		} catch (Exception ex) {
		}
		updateLimitIcon();


		layoutManager = new LinearLayoutManager(this);
		// Only the layout manager is set here; reloadList attaches the adapter when onResume runs.
		rowsView = (RecyclerView) findViewById(R.id.rows_recycler_view);
		rowsView.setLayoutManager(layoutManager);


		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The five ids listed here are exactly the ones limitCallback maps to period
				// codes.
				PopupDialogHelper.showPopupMenu(activity, limitCallback, R.layout.todo_limit_dlg, new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all}, activity.getString(R.string.text_Limit), v);
			}
		});

		// filter the list after each changed character
		((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString() == null) {
					return;
				}
				// Texts under two characters clear the filter. Typing "a" shows the whole period,
				// "ab" filters, and deleting back to one character shows everything again.
				if (s.toString().length() >= 2 ) {
					searchText = s.toString();
				} else {
					searchText = "";
				}
				reloadList();
			}
		});


		(findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change, gained or lost, closes the footer.
				hideFooter(activity);
			}
		});


		findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() { // delete button
			@Override
			public void onClick(View v) {
				// The confirmation appears only when at least one row is selected; the deletion
				// itself runs in deleteCallback.
				if (((HistoryAdapter)adapter).hasSelection()) {
					ConfirmDialog.showConfirmDialog(v, "?", deleteCallback, false);
				}

			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open footer and returns without calling the superclass. A later
		// back, with the footer hidden, finishes with RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
				hideFooter(activity);
				return false;
			} else {
				setResult(Activity.RESULT_OK);
				finish(); // close activity
			}
		}
		super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so changes made on other screens show up on return.
		reloadList();

		adjustListWidth();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
