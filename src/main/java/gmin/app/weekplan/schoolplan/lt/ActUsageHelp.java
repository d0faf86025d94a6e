/*
 * Shows the usage help screen as a dialog, and the "md" intent extra decides whether the main help
 * section is visible.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import schedule.ui.ThemeUtil;

public class ActUsageHelp extends Activity {

	Activity activity=this;   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		ThemeUtil.applyDialogTheme(activity);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_usage_help);

		// The hlp_main_shl_ll section starts hidden and is shown only when "md" is 0.
		findViewById(R.id.hlp_main_shl_ll).setVisibility(View.GONE);
		//check params
		final Intent inIntent =getIntent();
		if (inIntent.getIntExtra("md", -1) == -1)
		{
			// A missing "md" or a value of -1 returns before the close button gets its listener.
			return;
		}
		//set visibility
		if (inIntent.getIntExtra("md", -1) == 0 )
		{
			findViewById(R.id.hlp_main_shl_ll).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.dlg_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
		        finish();
			}
			});
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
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




}
