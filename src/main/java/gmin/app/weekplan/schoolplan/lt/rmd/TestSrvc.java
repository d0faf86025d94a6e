package gmin.app.weekplan.schoolplan.lt.rmd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TestSrvc extends IntentService {
	private Context appContext;
	private IntentFilter intentFilter;
	/**
	 * Fully qualified name of the runtime class, set when the instance is built.
	 */
	String className = getClass().getName();

	public TestSrvc() {
		super("XTRTT");
		intentFilter = new IntentFilter();
		intentFilter.addAction("HPAV");
		intentFilter.addAction("TODO");
		intentFilter.addAction("BEEP");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
	String intentName = intent.getAction();
    }

}
