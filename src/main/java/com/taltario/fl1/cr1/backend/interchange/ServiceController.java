/*
 * Process-wide access point that hands out the service and parser, guarding its static state with
 * one lock. getInstance keeps the latest non-null Context, which getService passes to a new
 * NewsChannelService; the parser is created once per controller and reused. deleteInstance drops
 * the instance and Context, so a later getInstance builds a fresh controller.
 */
package com.taltario.fl1.cr1.backend.interchange;

import android.content.Context;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IService;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;
import com.taltario.fl1.cr1.backend.interchange.parser.NewsChannelParser;

public class ServiceController {
	private static final String TAG = "ServiceController";
	private static ServiceController mInstance = null;
	private static Object mInstanceLock = new Object();

	private static final String PREFS_NAME = "cookieFile";
	private static final String COOKIE_PREF = "cookie";
	private static Context mContext = null;
	private NewsChannelService mService = null;
	private NewsChannelParser mParser = null;

	public static ServiceController getInstance(Context context) {
		synchronized (mInstanceLock) {
			if (context != null) {
				mContext = context;
			}
			if (mInstance == null) {
				mInstance = new ServiceController();
			}
		}
		return mInstance;
	}

	public IService getService() {
		synchronized (mInstanceLock) {
			// Builds a new service on every call, replacing mService, so earlier callers keep a
			// separate object.
			mService = new NewsChannelService(mContext);
		}
		return mService;
	}

	public static void deleteInstance() {
		synchronized (mInstanceLock) {
			if (mContext != null) {
				mContext = null;
			}
			if (mInstance != null) {
				mInstance = null;
			}
		}
	}

	public IParser getParser() {
		synchronized (mInstanceLock) {
			if (mParser == null) {
				mParser = new NewsChannelParser();
			}
		}
		return mParser;
	}
}
