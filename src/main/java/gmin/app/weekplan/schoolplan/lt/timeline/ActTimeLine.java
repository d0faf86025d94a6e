/*
 * Lists a plan's history entries between two dates, by default twenty days back through the end of
 * today. The date buttons open DatePickerAct with the current day. onActivityResult writes the
 * picked day back into fromDate or toDate, relabels the buttons and reloads. The add button opens
 * ActEditHistoryEntry with the plan id, and an OK result from it also reloads. refreshList is the
 * one place the list changes: it refills the shared entries list from HistoryStore and notifies
 * the adapter, which it creates on its first call.
 */
package gmin.app.weekplan.schoolplan.lt.timeline;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.weekplan.schoolplan.lt.DatePickerAct;
import gmin.app.weekplan.schoolplan.lt.R;
import gmin.app.weekplan.schoolplan.lt.history.ActEditHistoryEntry;

import schedule.ui.AdBannerHelper;
import schedule.ui.DbHelper;
import schedule.ui.HistoryStore;
import schedule.ui.ThemeUtil;
import schedule.ui.TimeFormatUtil;
import schedule.ui.TrialChecker;

import java.util.ArrayList;
import java.util.Calendar;

import records.HistoryAdapter;
import app.history.HistoryItem;

import lifecycle.LifecycleHelper;

public class ActTimeLine extends Activity {
	/**
	 * Request code 9300 is used for both date buttons. onActivityResult never checks it; the "svi"
	 * extra tells which date was picked.
	 */
	private final int datePickerRequestCode = 93*100;
	private Activity activity = this;
	
	private DbHelper dbHelper;
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private Calendar fromDate;
	private Calendar toDate;
	private String searchText;
	/**
	 * Filled in place by refreshList and handed to the adapter when the adapter is created.
	 */
	private ArrayList<HistoryItem> entries = new ArrayList();
	private LifecycleHelper lifecycleListener;
	/**
	 * Read from the "pi" extra in onCreate, -1 when that extra is absent; passed to the adapter
	 * and to the entry editor.
	 */
	private long planId;

	private Handler handler;
	private String pendingSearch = null;
	private boolean dataLoaded = false;

	/**
	 * Reloads entries using the millisecond values of fromDate and toDate; adding at index i++
	 * keeps the store's order, the same as appending.
	 */
	private void refreshList(){
		entries.clear();
		int i = 0;
		for(HistoryItem item : HistoryStore.getHistoryItemsInRange(activity, dbHelper, fromDate.getTimeInMillis(), toDate.getTimeInMillis()))
			entries.add(i++, item);

		// The adapter is built on the first reload, after onCreate has set up recyclerView; later
		// reloads reuse it and only notify it.
		if(adapter == null){
			adapter = new HistoryAdapter(this, dbHelper, entries, planId);
			recyclerView.setAdapter(adapter);
		}

		adapter.notifyDataSetChanged();
	}

	private void updateDateLabels() {
		((TextView) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormatUtil.formatDate(activity, fromDate));
		((TextView) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormatUtil.formatDate(activity, toDate));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or editor changes nothing and triggers no reload.
		if(resultCode!=RESULT_OK)
			return;

		// Only a result carrying y, m and d counts as a date pick, and m is zero-based because it
		// came from Calendar.MONTH. A result without them reloads only for the editor's request
		// code 9301.
		if(data!=null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")){
			// svi echoes the button id that was sent to the picker; any other value, including -1
			// when svi is missing, updates toDate.
			if(data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn){
				fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				// Start of the chosen day; the milliseconds stay 0 from onCreate.
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
			}
			else{
				toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				// The end date is set to 23:59:59, as in onCreate; the milliseconds keep the 999
				// set there, so the whole chosen day is in the range.
				toDate.set(Calendar.HOUR_OF_DAY, 23);
				toDate.set(Calendar.MINUTE, 59);
				toDate.set(Calendar.SECOND, 59);
			}

			updateDateLabels();
			refreshList();
		}else if(requestCode==9301)
			refreshList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timeline_act);

		// The banner is shown only when the trial check fails; otherwise the container is removed
		// from the layout.
		if(!TrialChecker.isAdbTrialValid(activity)){
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			AdBannerHelper adBannerHelper = new AdBannerHelper();
			adBannerHelper.showNonPersonalizedBanner(activity, (LinearLayout)findViewById(R.id.adViewContainer));
		} else
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);

		planId = getIntent().getLongExtra("pi", -1);
		dbHelper = new DbHelper(getApplicationContext());
		handler = new Handler();
		dataLoaded = false;

		// Example: opened on the 25th, the range runs from the 5th at 00:00:00.000 to the 25th at
		// 23:59:59.999.
		fromDate = Calendar.getInstance();
		fromDate.set(Calendar.MILLISECOND, 0);
		fromDate.set(Calendar.SECOND, 0);
		fromDate.set(Calendar.MINUTE, 0);
		fromDate.set(Calendar.HOUR_OF_DAY, 0);
		fromDate.add(Calendar.DAY_OF_MONTH, -20);
		toDate = Calendar.getInstance();
		toDate.set(Calendar.MILLISECOND, 999);
		toDate.set(Calendar.SECOND, 59);
		toDate.set(Calendar.MINUTE, 59);
		toDate.set(Calendar.HOUR_OF_DAY, 23);

		// The title, search bar and footer start hidden, though listeners are still attached to
		// the buttons below.
		findViewById(R.id.hdr_title_tv).setVisibility(View.GONE);
		findViewById(R.id.search_bar_rl).setVisibility(View.GONE);
		findViewById(R.id.footer_layout).setVisibility(View.GONE);
		updateDateLabels();

		findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_from_date_btn);
				intent.putExtra("y", fromDate.get(Calendar.YEAR));
				intent.putExtra("m", fromDate.get(Calendar.MONTH));
				intent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
				// The picker is seeded with the current from day, so it opens on that date.
				startActivityForResult(intent, datePickerRequestCode);
			}
		});

		findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_to_date_btn);
				intent.putExtra("y", toDate.get(Calendar.YEAR));
				intent.putExtra("m", toDate.get(Calendar.MONTH));
				intent.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, datePickerRequestCode);
			}
		});

		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String txt = ((EditText)findViewById(R.id.search_text_et)).getText().toString();
				// The text is stored before the list is reloaded with the current range.
				searchText = txt==null ? "" : txt;
				ThemeUtil.hideKeyboard(activity, findViewById(R.id.search_text_et));
				refreshList();
			}// onClick
		});// setOnClickListener

		findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(activity, ActEditHistoryEntry.class);
				intent.putExtra("pi", planId);
				// Request code 9301 lets onActivityResult reload after the editor returns OK.
				startActivityForResult(intent, 9301);
			}
		});

		layoutManager = new LinearLayoutManager(this);
		recyclerView = findViewById(R.id.rows_recycler_view);
		recyclerView.setLayoutManager(layoutManager);

	}


	@Override
	protected void onDestroy() {
		if(lifecycleListener!=null)
			lifecycleListener.destroy();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(lifecycleListener!=null)
			lifecycleListener.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(lifecycleListener!=null)
			lifecycleListener.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on the first start and again each time the activity comes back after being stopped,
		// so the list is rebuilt from the store at those times.
		entries.clear();
		refreshList();
	}
}
