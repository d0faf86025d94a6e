/*
 * Shows a local HTML file, whose path comes in the "fp" intent extra, in the layout's WebView and
 * offers close, share and print buttons. onCreate wires the buttons only when "fp" is present, and
 * onStart loads the page into the on-screen view after a short delay. Sharing passes the file to
 * other apps as a FileProvider content URI. Printing loads the same file into a separate
 * off-screen WebView, and once that page finishes, printPage turns it into a system print job.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import schedule.ui.ThemeUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Displays an HTML file in a WebView, with share and print actions.
 */
public class ActHtmlViewer extends Activity {

	private Activity activity=this;   
	WebView webView = null;
	/** The off-screen WebView of the last print, held here until its page has loaded. */
	WebView printWebView = null;
    private ArrayList<PrintJob> printJobs = new ArrayList<PrintJob>(); 
    
    /**
     * Sends the given WebView's content to the system print service, so the WebView must already
     * hold its page; this is why the print button calls it from onPageFinished.
     */
    private void printPage(WebView webView, String name) {
 
        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);
 
        PrintDocumentAdapter printAdapter = webView
                .createPrintDocumentAdapter();
 
        // The job name is the app name, a slash and the file name, e.g. "AppName/plan.html".
        String jobName = getString(R.string.app_name) + "/" + name;
 
        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
 
        printJobs.add(printJob);
    }    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		ThemeUtil.applyTheme(activity);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.html_viewer_act);

		//check params
		if (!getIntent().hasExtra("fp"))
		{
			// Without a file path no listeners are attached, so the buttons do nothing.
			return;
		}

		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
			});

		findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);

				File htmlFile = new File(getIntent().getStringExtra("fp"));
			    // The authority is the package name plus ".provider" and must match a FileProvider
			    // declared for the app. The file must lie under a path that provider exposes, or
			    // getUriForFile throws.
			    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
				        getApplicationContext()
				        .getPackageName() + ".provider", htmlFile);

				share.setDataAndType(fileUri, "text/html");       
				share.putExtra(Intent.EXTRA_STREAM, fileUri);
				// Gives the receiving app read access to the content URI; without it the chosen
				// app could not open the file.
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(share, getResources().getText(R.string.text_Send)));
			}
		});
		
		//listeners for buttons
		findViewById(R.id.prt_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
						File file = new File(getIntent().getStringExtra("fp"));
				        if (!file.exists() || !file.canRead()) {
				            finish();
				            return;
				        }
				        
				        // Each press builds a new off-screen WebView with the script and viewport
				        // settings of the displayed one, but no zoom or initial scale.
				        WebView webView = new WebView(activity);
				        printWebView = webView;
				        webView.getSettings().setJavaScriptEnabled(true);
				        webView.getSettings().setSaveFormData(true);
						webView.getSettings().setLoadWithOverviewMode(true);
						webView.getSettings().setUseWideViewPort(true);				        
				        webView.setWebViewClient(new WebViewClient() {
				            @Override
				            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				                return false;
				            }

				            @Override
				            public void onPageFinished(WebView view, String url) {
				                // Printing starts only after this page has loaded and uses the
				                // file's bare name for the job.
				                printPage(view, file.getName());
				            }
				        });
				        webView.loadUrl("file:///" + file.getPath());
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
		  // Without an "fp" extra there is no file to show.
		  if (!getIntent().hasExtra("fp"))
			  return;
		  // The page loads 100 ms after onStart, through a Handler on the main thread. Because
		  // onStart runs on every return to the foreground, the file is reloaded each time.
		  final Handler handler = new Handler();
		  handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				File file = new File(getIntent().getStringExtra("fp"));
		        if (!file.exists() || !file.canRead()) {
		            finish();
		            return;
		        }
		        
		        //title too
		        ((TextView) findViewById(R.id.hdr_label)).setText(file.getAbsolutePath());

				webView = (WebView) findViewById(R.id.web_view);

				//enable multi-touch
				webView.getSettings().setBuiltInZoomControls(true);
				// Pinch zoom stays on through the built-in zoom controls, while the overlay zoom
				// buttons are hidden.
				webView.getSettings().setDisplayZoomControls(false);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSaveFormData(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				// An initial scale of 1, together with overview mode and wide viewport, opens the
				// page zoomed out to fit its width.
				webView.setInitialScale(1);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				try {
			      webView.loadUrl("file:///" + file.getPath());
				} catch(Exception ex) {
				}
		    }
		  }, 100); // 100 ms delay	
	}




}
