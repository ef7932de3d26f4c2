/*
 * Implements the news service against a REST backend: channel and program lists are each fetched
 * with an HTTPS GET on a new background thread, and the outcome is reported through
 * IServiceCallback.onFinishServiceOperator with the HTTP status and raw body. Login, logout and
 * session checks report success without any network call, and getAppList reports false. A static
 * Context, shared by every instance, backs cookie storage in SharedPreferences and the inflation
 * of a full-screen loading mask whose removal is delayed through a Handler. deleteInstance clears
 * cookies, stops cookie syncing, destroys any WebView and drops the Context, so Context-based
 * methods must run before it.
 */
package com.taltario.fl1.cr1.backend.interchange;

import java.net.HttpURLConnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taltario.fl1.cr1.backend.interchange.enums.NewsChannelServiceAPI;
import com.taltario.fl1.cr1.backend.interchange.enums.PortalOperation;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IService;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IServiceCallback;
import com.taltario.fl1.cr1.backend.interchange.util.JSONUtil;
import com.taltario.fl1.cr1.backend.interchange.util.Log;
import com.taltario.fl1.httpconnection.HttpConnectionResponse;
import com.taltario.fl1.httpconnection.HttpsConnection;

public class NewsChannelService implements IService {
	private static final String TAG = "NewsChannelService";
	private static final String PREFS_NAME = "cookieFile";
	private static final String COOKIE_PREF = "cookie";
	/**
	 * Static, so setContext or a new instance replaces the Context for every instance, and
	 * deleteInstance sets it to null for all of them.
	 */
	private static Context mContext = null;
	private WebView mWebView = null;
	private String mUrl = null;
	private LinearLayout mLayout = null;
	private ProgressBar mProgressBar = null;
	/**
	 * Timeout in milliseconds passed to each HTTPS request.
	 */
	private final int CONNECTION_TIMEOUT = 3000;
	
    private CookieSyncManager mCookieSyncManager = null; 
    private CookieManager mCookieManager = null; 
    private RelativeLayout mRtvLayoutLoadinig = null;
    private ProgressBar mLoadingProgressBar = null;
    /**
     * Set true on show and false on hide; the delayed removal task reads it to tell whether the
     * mask was shown again before the task ran.
     */
    private boolean mIsMaskShowing = false;
    private Runnable mRemoveLoadingMaskTimer = null;
    private Handler mRemoveLoadingMaskHandler = null;
    /**
     * Delay in milliseconds between a hide request and the mask's removal from its parent.
     */
    private int REMOVE_LOADING_CHECK_INTERVAL = 1000;
    private RelativeLayout.LayoutParams mLayoutParams = null;
    
	public NewsChannelService(Context context) {
		Log.d(TAG, "==>NewsChannelService");
		mContext = context;
	
		// Instance singleton for CookieSyncManager and cookieManager
		if(mCookieSyncManager == null) {
			// Each new instance takes references to the process-wide cookie managers;
			// deleteInstance later clears cookies and stops syncing through them.
			mCookieSyncManager = CookieSyncManager.createInstance(context);
		}
		if(mCookieManager == null) {
			mCookieManager = CookieManager.getInstance();
		}
		Log.d(TAG, "<==NewsChannelService");
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	@Override
	public boolean isLoggedIn(IServiceCallback cb) {
		Log.d(TAG, "==>isLoggedIn");
		
		// Reports a logged-in state without contacting the server and without calling cb.
		return true;
	}

	@Override
	public boolean login(IServiceCallback cb) {
		Log.d(TAG, "==>login");
		
		return true;
	}
	
	private void doLogin(int returnCode,String jsonResult,IServiceCallback cb) {
		Log.d(TAG,"onLogin!");
	}

	@Override
	public boolean logout(IServiceCallback cb) {
		Log.d(TAG, "==>logout");

		return true;
	}

	public void doLogout(int returnCode,String jsonResult,IServiceCallback cb) {
		Log.d(TAG,"onLogout!");
	}
	
	@Override
	public boolean getAppList(IServiceCallback cb) {
		Log.d(TAG, "==>getAppList");
		return false;
	}
	
	@Override
	public boolean getChannelList(final IServiceCallback cb) {
		// The request runs off the caller's thread, so cb is invoked on this worker thread and
		// callers must move any UI work to the main thread themselves.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpConnectionResponse result = HttpsConnection.getInstance().doSendWithString(NewsChannelServiceAPI.NEWS_REST_GET_CHANNELS, 
																									HttpsConnection.Method.get, 
																									null, 
																									"UTF-8", 
																									false, 
																									CONNECTION_TIMEOUT, 
																									null);
					if(result != null) {
						Log.d(TAG, "server response:" + result.getStatusCode() + " Result: " + result.getHtml());
						int return_code = result.getStatusCode();
						String json_result = result.getHtml();
						// Only a 200 response has its results field extracted, and only for
						// logging; cb receives the full raw body whatever the status.
						if(return_code == HttpURLConnection.HTTP_OK) {
							String data_content = JSONUtil.getStringfromJSONObject(json_result, "results");
							Log.d(TAG, "data_content:" + data_content);
						}
						
						Log.d(TAG, "<==getChannelList");
						
						// Notify UI that we have finished this operator
						cb.onFinishServiceOperator(PortalOperation.GET_CHANNEL_LIST, return_code, json_result);
					} else {
						// A null response is reported as 400 and a thrown exception as 500, both
						// with a null body, so a failed request still reaches cb.
						cb.onFinishServiceOperator(PortalOperation.GET_CHANNEL_LIST, HttpURLConnection.HTTP_BAD_REQUEST, null);
					}
				} catch(Exception err) {
					Log.e(TAG, "getChannelList", err);
					cb.onFinishServiceOperator(PortalOperation.GET_CHANNEL_LIST, HttpURLConnection.HTTP_INTERNAL_ERROR, null);
				}
			}
		}).start();
		// Returns false at once; the outcome arrives only through cb.
		return false;
	}
	
	@Override
	public boolean getProgramList(final IServiceCallback cb, final IChannel channel) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "==>getProgramList");
					// The channel id is appended directly to the programs endpoint, e.g. id 12
					// gives NEWS_REST_GET_PROGRAMS followed by 12; a null channel throws here and
					// is reported as 500.
					HttpConnectionResponse result = HttpsConnection.getInstance().doSendWithString(NewsChannelServiceAPI.NEWS_REST_GET_PROGRAMS + channel.getId(), 
																									HttpsConnection.Method.get, 
																									null, 
																									"UTF-8", 
																									false, 
																									CONNECTION_TIMEOUT, 
																									null);
					if(result != null) {
						Log.d(TAG, "server response:" + result.getStatusCode() + " Result: " + result.getHtml());
						int return_code = result.getStatusCode();
						String json_result = result.getHtml();
						if(return_code == HttpURLConnection.HTTP_OK) {
							String data_content = JSONUtil.getStringfromJSONObject(json_result, "results");
							Log.d(TAG, "data_content:" + data_content);
						}
						
						Log.d(TAG, "<==getProgramList");
						
						// Notify UI that we have finished this operator
						cb.onFinishServiceOperator(PortalOperation.GET_PROGRAM_LIST, return_code, json_result);
					} else {
						cb.onFinishServiceOperator(PortalOperation.GET_PROGRAM_LIST, HttpURLConnection.HTTP_BAD_REQUEST, null);
					}
				} catch(Exception err) {
					Log.e(TAG, "getProgramList", err);
					cb.onFinishServiceOperator(PortalOperation.GET_PROGRAM_LIST, HttpURLConnection.HTTP_INTERNAL_ERROR, null);
				}
			}
		}).start();
		
		// Returns true at once; as in getChannelList, the result comes only through cb.
		return true;
	}
	
	private String getCookieFromPreference() {
		Log.d(TAG, "==>getCookieFromPreference ");
		// To restore the value later
		SharedPreferences setting = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when no cookie has been saved; needs mContext to be non-null.
		String savedString = setting.getString(COOKIE_PREF, "");
		Log.d(TAG, "<==getCookieFromPreference");
		
		return savedString;
	}
	
	/**
	 * This function is to save the new cookie to phone's SharedPreferences
	 */
	public void saveCookieToPreference( String cookieString ) {
		Log.d(TAG, "==>saveCookieToPreference");
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(COOKIE_PREF, cookieString);
		// commit writes synchronously, blocking until the preference file is stored.
		editor.commit();
		Log.d(TAG, "<==saveCookieToPreference");
	}
	
    public void deleteInstance() {
		Log.d(TAG, "==>deleteInstance");
    	// One try wraps every step, so an exception skips all steps after it and is only logged.
    	try {
    		if(mCookieManager != null) {
    			mCookieManager.removeSessionCookie();
    			mCookieManager.removeAllCookie();
    		}
			
    		if(mCookieSyncManager != null) {
    			mCookieSyncManager.stopSync();
    		}
			
    		if(mWebView != null) {
    			mLayout.removeView(mWebView);
    			mWebView.removeAllViews();
    			mWebView.clearHistory();
    			mWebView.clearCache(true);
    			mWebView.clearMatches();
    			mWebView.clearView();
    			mWebView.destroy();
    			mWebView = null;
    		}

			// Clears the static Context for every instance, so cookie and mask methods need
			// setContext before they are used again.
			if(mContext != null) {
				mContext = null;
			}
			Log.d(TAG, "<==deleteInstance");
    	} catch(Exception err) {
    		Log.e(TAG, "deleteInstance", err);
    	}
	}

	private void showLoadingMask(final View view, boolean enable) {
		try {
			// Showing inflates and attaches the mask only when the view does not already contain
			// it; otherwise the existing mask is simply made visible again.
			if( enable ) {
				mIsMaskShowing = true;
				// view must be a ViewGroup for the addView cast below.
				if( view.findViewById(R.id.mRtvLayoutLoadinig) == null ) {
					LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					mRtvLayoutLoadinig = (RelativeLayout)layoutInflater.inflate(R.layout.layout_for_signin,  null);
					mLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT );
					mLoadingProgressBar = (ProgressBar)mRtvLayoutLoadinig.findViewById(R.id.mLoadingProgressBar);
					// A click listener makes the mask clickable, so taps on it are consumed
					// instead of reaching views behind it.
					mRtvLayoutLoadinig.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.e(TAG, "GOT Jya!");
						}
					});
					((ViewGroup)view).addView( mRtvLayoutLoadinig, mLayoutParams );
				}
				mRtvLayoutLoadinig.setVisibility( View.VISIBLE );	
				mLoadingProgressBar.setVisibility( View.VISIBLE );	
			} else {
				mIsMaskShowing = false;
				// Created on the first hide and bound to the calling thread's Looper, so hiding
				// must be called from a thread that has one, normally the main thread.
				if( mRemoveLoadingMaskHandler == null ) {
					mRemoveLoadingMaskHandler = new Handler();
				}
				
				if( mRemoveLoadingMaskTimer != null ) {
					// Cancelling the pending task means two quick hides remove the mask once, 1000
					// ms after the later one.
					mRemoveLoadingMaskHandler.removeCallbacks(mRemoveLoadingMaskTimer);
				}
				mRemoveLoadingMaskTimer = new Runnable()
				{
					public void run()
					{
						// make sure we have not remove the mask
						if( view.findViewById(R.id.mRtvLayoutLoadinig) != null ) {
							// Hide the mask only if it has not been shown again in the meantime
							if(!mIsMaskShowing) {
								mRtvLayoutLoadinig.setVisibility( View.GONE );
								mLoadingProgressBar.setVisibility( View.GONE );
								((ViewGroup)view).removeView( mRtvLayoutLoadinig);
							}
						}
					}
				};
				// Example: hide at 0 ms, show again at 400 ms; at 1000 ms the task finds
				// mIsMaskShowing true and leaves the mask in place.
				mRemoveLoadingMaskHandler.postDelayed(mRemoveLoadingMaskTimer, REMOVE_LOADING_CHECK_INTERVAL);
			}
		} catch(Exception err) {
			Log.e(TAG, "showLoadingMask", err);
		}
	}	
	
	private void closeWebView() {
		// Does nothing unless both a WebView and its container are set; after removal the
		// container itself is hidden.
		if (mWebView != null && mLayout != null) {
			// Remove this WebView
			mLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.clearHistory();
			mWebView.clearCache(true);
			mWebView.clearMatches();
			mWebView.clearView();
			mWebView.destroy();
			mWebView = null;
			mLayout.setVisibility(View.GONE);
		}
	}	
}
