/*
 * Shows a program's start URL in a WebView with JavaScript enabled, reading the program from the
 * "program" extra that ProgramListActivity sets. The inner WebViewClient mostly logs navigation
 * events; its page start and finish callbacks show and hide the progress bar, and SSL errors
 * cancel the load. onDestroy tears down the WebView before the activity's own destruction.
 */
package uncle.cup.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;

import uncle.cup.project.log.Log;

public class ViewProgramDetailActivity extends Activity {
	private static final String TAG = "ViewProgramDetailActivity";
	private WebView mWebView = null;
	private IProgram mProgram = null;
	private ProgressBar mProgressBar = null;

	private Button mBtnCompleteBack = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"==>onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_program_detail);
		mProgram = (IProgram)getIntent().getSerializableExtra("program");
		mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
		mWebView = (WebView) findViewById(R.id.mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client is installed before loadUrl, so the first page's start and finish events
		// already toggle the progress bar.
		mWebView.setWebViewClient(new WebActivityClient(this));

		// Loading is skipped when the program or its start URL is missing, leaving the page empty.
		if(mProgram!=null && mProgram.getStartUrl() != null && mWebView != null ){
			Log.d(TAG,"open page: " + mProgram.getStartUrl());
			mWebView.loadUrl(mProgram.getStartUrl());
		}

		mBtnCompleteBack = (Button) findViewById (R.id.mBtnCompleteBack);

		mBtnCompleteBack.setOnClickListener(new  View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			}
		});

		Log.d(TAG,"<==onCreate");
	}

	protected void onDestroy(){
		Log.d(TAG,"==>onDestroy");
		// Destroying the WebView before super.onDestroy releases its resources while the activity
		// is still being torn down.
		if(mWebView != null ){
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		Log.d(TAG,"==>onResume");
		super.onResume();
		Log.d(TAG,"<==onResume");
	}



	private class WebActivityClient extends WebViewClient{

		public WebActivityClient(Context context){

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			Log.d(TAG,"shouldInterceptRequest:" + url);
			// Returning null lets the WebView fetch every resource over the network as usual.
			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try{
				Log.d(TAG,"shouldOverrideUrlLoading:" + url);
			}catch(Exception err){
				Log.e(TAG,"",err);
			}

			// Returning false keeps every navigation inside this WebView instead of handing the
			// URL to another app.
			return false;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload){
			Log.d(TAG,"doUpdateVisitedHistory:" + url);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend){
			Log.d(TAG,"onFormResubmission:" + resend);
		}

		@Override
		public void onLoadResource(WebView view, String url){
			Log.d(TAG,"onLoadResource:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e(TAG,"==>onPageFinished");
			// Hidden on every finished page and shown again on every started one, so redirects and
			// link taps re-show it.
			mProgressBar.setVisibility(View.INVISIBLE);
			Log.e(TAG,"<==onPageFinished");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.e(TAG,"onPageStarted: " + url);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			Log.e(TAG,"onReceivedError:" + failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
			Log.d(TAG,"onReceivedSslError:" + error.toString());
			// Cancelling means pages with certificate errors do not load; the error is only
			// logged.
			handler.cancel();
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale){
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg){
			Log.d(TAG,"onTooManyRedirects:" + continueMsg);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event){

		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event){
			// Returning false lets the WebView process every key event itself.
			return false;
		}
	}
}
