/*
 * Shows channels built from the web apps stored by WebAppManager, refreshes them from the service,
 * and lets the user open a channel or register for its push messages. onCreate builds the tutorial
 * dialog and layout, starts push and analytics setup when a network is up, and fetches the service
 * and parser. Each onResume then calls initUI to rebuild the lists and adapter, merges any
 * "checked_apps" list from the intent, and asks the service for channels. The reply arrives in
 * onFinishServiceOperator. mChannelList is cleared and refilled in place, so the adapter created
 * in initUI keeps showing it.
 */
package uncle.cup.project;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.PushService;
import com.taltario.fl1.cr1.backend.interchange.ServiceController;
import com.taltario.fl1.cr1.backend.interchange.enums.PortalOperation;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IService;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IServiceCallback;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;
import com.taltario.fl1.webappautoupdate.WebAppManager;
import com.taltario.fl1.webappautoupdate.WebAppModel;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import uncle.cup.project.interfaces.IListAdapterCallback;
import uncle.cup.project.log.Log;
import uncle.cup.project.util.FontUtil;
import uncle.cup.project.view.ChannelListAdapter;

public class ChannelListActivity extends Activity implements
		IServiceCallback, IListAdapterCallback {
	private static final String TAG = "ChannelListActivity";
	private static final int SIGN_IN = 0;
	private static final int PICK_APP = 1;
	/**
	 * Maps a Handler message's what value, used as an ordinal, back to its WhatAbout constant.
	 */
	public static WhatAbout[] wa = WhatAbout.values();

	private static final int GRID_ITEM_NUMBER_BASE = 6;

	private static final String PREFS_NAME = "prefFile";
	private static final String ENABLE_TUTORIAL = "enable_tutorial";

	private ListView mChannelListLv = null;
	private ChannelListAdapter mChannelListAdapter = null;
	private RelativeLayout mRlEmpty = null;

	private IChannelList mChannelList = null;
	private List<Boolean> mSelectList = null;

	private Button mBtnRefresh = null;
	private RelativeLayout mLayout = null;
	private ProgressBar mProgressBar = null;
	private IService mService = null;
	private IParser mParser = null;
	private int mMode = 0;
	private WindowManager mWindowManager = null;
	/**
	 * Set true by the refresh button and reset in onResume; the code here only logs it.
	 */
	private boolean mIsUpdateChannel = false;
	private ImageView mIvFooter = null;

	/**
	 * Starts true and is only ever set to false, when a rebuilt channel is registered, so one
	 * registered channel stops the tutorial for the life of this instance.
	 */
	private boolean mIsNoChannelRegistered = true;
	/**
	 * Reset on each onResume and cleared when the tutorial is first considered, so each resume
	 * tries to show it at most once.
	 */
	private boolean mIsToastRegisterHint = true;

	private Dialog mTutorialDialog = null;

	public enum WhatAbout {
		CHECK_CHANNEL, GET_CHANNEL_LIST,
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>onCreate");
		super.onCreate(savedInstanceState);

		// Only the button saves the "don't show again" choice; cancelling the dialog with back
		// leaves the preference unchanged, so the tutorial can appear again.
		mTutorialDialog = createTutorialDialog();

		Button mBtnTutorial01 = (Button) mTutorialDialog
				.findViewById(R.id.mBtnTutorial01);

		mBtnTutorial01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTutorialDialog.dismiss();
				saveTutorialStatus(false);
			}
		});

		// An exception here is only logged, so any field not yet assigned stays null when onResume
		// runs.
		try {
			ParseObject parse_obj = new ParseObject("goolu");
			parse_obj.put("name", "Alex");

			parse_obj.saveInBackground();

			setContentView(R.layout.layout_channel_list);
			Log.d(TAG, "check 1");

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			// Push and analytics setup runs only when an active network is reported; otherwise a
			// short network-error toast is shown.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {

				// Runs on its own thread so the Parse calls do not hold up onCreate.
				new Thread(new Runnable() {
					@Override
					public void run() {
						PushService.setDefaultPushCallback(ChannelListActivity.this,
								ChannelListActivity.class);

						ParseInstallation.getCurrentInstallation().saveInBackground();

						// Keep track of when your app is open, to calculate
						// statistics.
						ParseAnalytics.trackAppOpened(getIntent());
					}
				}).start();

			} else {
				Toast.makeText(this, "網路連線錯誤, 請檢查網路喔！", Toast.LENGTH_SHORT)
						.show();
			}

			// initUI repeats these lazy lookups, so either path leaves both set.
			if (mService == null) {
				mService = ServiceController.getInstance(this).getService();
			}

			if (mParser == null) {
				mParser = ServiceController.getInstance(this).getParser();
			}

			Log.d(TAG, "check 3");

			mWindowManager = getWindowManager();

			mChannelListLv = (ListView) findViewById(R.id.mAppListLv);

			WebAppManager.mContext = this;
		} catch (Exception err) {
			Log.e(TAG, "onCreate", err);
		}
		Log.d(TAG, "<==onCreate");
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "==>onResume");
		super.onResume();
		// Order matters: initUI creates fresh lists and the adapter, the intent list is merged,
		// then the network request goes out with the spinner on.
		mIsUpdateChannel = false;
		initUI();
		mIsToastRegisterHint = true;
		// Read from the same intent on every resume, so a list passed at launch is merged again
		// each time.
		final IChannelList channel_list = (IChannelList) getIntent()
				.getSerializableExtra("checked_apps");
		// onResume is already on the main thread, so this runs at once, before the request below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (channel_list != null && channel_list.getList().size() > 0) {
					updateChannelListUI(channel_list);
				} else {
					updateChannelListUI();
				}
			}
		});
		// Hidden again when the GET_CHANNEL_LIST reply reaches onFinishServiceOperator.
		mProgressBar.setVisibility(View.VISIBLE);
		mService.getChannelList(this);

		Log.d(TAG, "<==onResume");
	}

	/**
	 * Rebuilds the displayed channels only from what WebAppManager has stored, without merging
	 * anything new.
	 */
	private void updateChannelListUI() {
		Log.d(TAG, "==>updateChannelListUI: " + mChannelList.getList().size());

		Log.d(TAG, "mSelectList:" + mSelectList.size());
		for (int i = 0; i < mSelectList.size(); i++) {
			Log.d(TAG, "mSelectList" + i + ":" + mSelectList.get(i));
		}
		mChannelList.getList().clear();
		List<WebAppModel> list_web_apps = WebAppManager.getWebApps();
		for (int i = 0; i < list_web_apps.size(); i++) {
			WebAppModel model = list_web_apps.get(i);
			Log.d(TAG, "model>>" + model.mName);
			IChannel channel = mParser.getChannel(model.mName,
					model.mStartPageUrl, model.mId, model.mDescription,
					model.mUpdatedTime, model.mCreatedTime, model.mIsRegistered);
			if (channel.isRegistered()) {
				mIsNoChannelRegistered = false;
			}
			// Inserting at index 0 reverses the stored order: stored A, B, C are shown as C, B, A.
			mChannelList.getList().add(0, channel);
		}
		Log.d(TAG, "updateAppListUI: " + mChannelList.getList().size());
		// After initUI the selection list is empty, so with 3 channels 0 differs from 3 and three
		// false entries are added, one per row.
		if (mChannelList.getList().size() != mSelectList.size()) {
			for (int i = 0; i < mChannelList.getList().size(); i++) {
				mSelectList.add(false);
			}
			Log.d(TAG, "mSelectList:" + mSelectList.size());
		}

		if (mChannelList.getList().size() == 0) {
			mRlEmpty.setVisibility(View.VISIBLE);
		} else {
			mRlEmpty.setVisibility(View.GONE);

			// The hint flag is cleared before the preference is read, so even with the tutorial
			// disabled this resume's try is used up.
			if (mIsNoChannelRegistered && mIsToastRegisterHint) {
				mIsToastRegisterHint = false;
				if (getTutorialStatus()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!mTutorialDialog.isShowing()) {
								mTutorialDialog.show();
							}

						}
					});
				}

			}
		}

		mChannelListAdapter.notifyDataSetChanged();
		Log.d(TAG, "<==updateChannelListUI: " + mChannelList.getList().size());
	}

	/**
	 * Merges a fetched list: saveWebAppPlus receives the new list, the shown list and the parser,
	 * then the view is rebuilt from the stored web apps as in the other overload.
	 */
	private void updateChannelListUI(final IChannelList channel_list) {
		if (channel_list != null) {
			Log.d(TAG,
					"==>updateChannelListUI II: " + channel_list.getList().size());

			WebAppManager.saveWebAppPlus(channel_list, mChannelList, mParser);
			mChannelList.getList().clear();
			List<WebAppModel> list_web_apps = WebAppManager.getWebApps();
			for (int i = 0; i < list_web_apps.size(); i++) {
				WebAppModel model = list_web_apps.get(i);
				Log.d(TAG, "model>>" + model.mName);
				IChannel channel = mParser.getChannel(model.mName,
						model.mStartPageUrl, model.mId, model.mDescription,
						model.mUpdatedTime, model.mCreatedTime,
						model.mIsRegistered);
				if (channel.isRegistered()) {
					mIsNoChannelRegistered = false;
				}
				// Same reversal as the other overload: the last stored app ends up first.
				mChannelList.getList().add(0, channel);
			}

			if (mChannelList.getList().size() == 0) {
				mRlEmpty.setVisibility(View.VISIBLE);
			} else {
				mRlEmpty.setVisibility(View.GONE);
			}

			// Told also when the list is now empty, so no stale rows stay.
			mChannelListAdapter.notifyDataSetChanged();

			// Unlike the other overload, the hint flag is cleared here only when the tutorial
			// preference also allows showing it.
			if (mIsNoChannelRegistered && mIsToastRegisterHint && getTutorialStatus()) {
				mIsToastRegisterHint = false;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!mTutorialDialog.isShowing()) {
							mTutorialDialog.show();
						}

					}
				});

			}
		}
		Log.d(TAG, "<==updateChannelListUI II :" + mChannelList.getList().size());
	}

	/**
	 * Runs on every resume, so the adapter, channel list and selection list are replaced each
	 * time, then filled from storage.
	 */
	private void initUI() {
		mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
		mRlEmpty = (RelativeLayout) findViewById(R.id.mRlEmpty);
		mLayout = (RelativeLayout) findViewById(R.id.mMainLayout);
		mBtnRefresh = (Button) findViewById(R.id.mBtnRefresh);
		FontUtil.getInstance(this).setFont(mBtnRefresh);
		mIvFooter = (ImageView) findViewById(R.id.mIvFooter);
		FontUtil.getInstance(this).setFont(mIvFooter);
		mBtnRefresh.setOnClickListener(UpdateBtnclicklistener);

		if (mService == null) {
			mService = ServiceController.getInstance(this).getService();
		}

		if (mParser == null) {
			mParser = ServiceController.getInstance(this).getParser();
		}

		// Called with no JSON; whatever it holds is cleared by updateChannelListUI before filling.
		mChannelList = mParser.getChannelList(null);
		mSelectList = new ArrayList<Boolean>();
		mChannelListAdapter = new ChannelListAdapter(this, mChannelList,
				mSelectList, mMode);
		mChannelListLv.setAdapter(mChannelListAdapter);

		updateChannelListUI();

	}

	/**
	 * The button stays disabled until the reply re-enables it, so it can have only one request
	 * pending.
	 */
	private View.OnClickListener UpdateBtnclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "==> UpdateBtnclicklistener onClick: " + mIsUpdateChannel);
			mBtnRefresh.setClickable(false);
			mIsUpdateChannel = true;
			mService.getChannelList(ChannelListActivity.this);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	};

	// Messages are identified by the ordinal of a WhatAbout value
	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Values of what outside the WhatAbout ordinals are ignored.
			if (msg.what < wa.length) {
				switch (wa[msg.what]) {
				case CHECK_CHANNEL:
					Log.d(TAG, "CHECK_CHANNEL");
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * May be called off the main thread, so UI work is posted with runOnUiThread. Results are
	 * dropped once the activity is finishing, and only a 200 result changes the list.
	 */
	@Override
	public void onFinishServiceOperator(PortalOperation operation,
			int returnCode, final String jsonResult) {
		try {
			Log.d(TAG, "==>onFinishServiceOperator");
			if (!isFinishing()) {
				switch (operation) {
				case GET_CHANNEL_LIST:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Re-enabled and the spinner hidden for every reply, successful or
							// not.
							mBtnRefresh.setClickable(true);
							mProgressBar.setVisibility(View.INVISIBLE);
							// Any code other than 200 yields null without parsing, e.g. a 404 body
							// is never handed to the parser.
							IChannelList channel_list = returnCode != HttpURLConnection.HTTP_OK ? null : mParser
									.getChannelList(jsonResult);
							// If the request failed or the result cannot be parsed into a list, the
							// displayed and stored lists stay as they were.
							if (channel_list != null) {
								Log.d(TAG, "Check: " + channel_list.getList().size());
								updateChannelListUI(channel_list);
							}
						}
					});
					break;
				default:
					break;
				}
			}
			Log.d(TAG, "<==onFinishServiceOperator");
		} catch (Exception e) {
			Log.e(TAG, "onFinishServiceOperator", e);
		}
	}

	@Override
	public void openChannel(int position) {
		Log.d(TAG, "==> openChannel");
		// position indexes the same list the adapter shows, in its reversed order.
		IChannel channel = mChannelList.getList().get(position);
		if (channel != null) {
			Log.d(TAG, "check: " + channel.getId());
			Intent intent = new Intent();
			intent.setClass(this, ProgramListActivity.class);
			Bundle bundle = new Bundle();
			// Passed to ProgramListActivity under the "channel" key; the cast requires the channel
			// object to be Serializable.
			bundle.putSerializable("channel", (Serializable) channel);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		Log.d(TAG, "<== openChannel");
	}

	@Override
	public void openProgram(int position) {

	}

	@Override
	public void exeRegisterChannel(IChannel channel) {
		Log.d(TAG, "==>exeRegisterChannel");
		try {
			Log.d(TAG, "check: " + channel.getId() + ":" + channel.isRegistered());
			WebAppManager.updateChannel(channel);
			if (channel.isRegistered()) {
				Log.d(TAG, "subscribe: ch" + channel.getId());
				PushService.subscribe(ChannelListActivity.this, "ch" + channel.getId(),
						ChannelListActivity.class,
						R.drawable.notify_icon);
			} else {
				Log.d(TAG, "unsubscribe: ch" + channel.getId());
				PushService.unsubscribe(ChannelListActivity.this, "ch" + channel.getId());
			}
			// Redraws rows so the registration toggle matches the saved state.
			mChannelListAdapter.notifyDataSetChanged();
		} catch (Exception err) {
			Log.e(TAG, "exeRegisterChannel", err);
		}
		Log.d(TAG, "<==exeRegisterChannel");
	}

	/**
	 * Builds an untitled, cancelable dialog showing the first tutorial image; onCreate wires its
	 * button.
	 */
	private Dialog createTutorialDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_tuturial1_dialog);
		dialog.setCancelable(true);

		ImageView mIMVTutorial01 = (ImageView) dialog
				.findViewById(R.id.mIMVTutorial01);

		mIMVTutorial01.setImageResource(R.drawable.tutorial1);

		return dialog;
	}

	private void saveTutorialStatus(boolean enable_tutorial) {
		Log.d(TAG, "==>saveTutorialStatus " + enable_tutorial);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ENABLE_TUTORIAL, enable_tutorial);

		// commit writes synchronously, so the next getTutorialStatus call sees the new value.
		editor.commit();
		Log.d(TAG, "<==saveTutorialStatus");
	}

	private boolean getTutorialStatus() {
		Log.d(TAG, "==>getTutorialStatus ");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so the tutorial stays enabled until its button has been pressed once.
		boolean is_enable_tutorial = settings.getBoolean(ENABLE_TUTORIAL, true);
		Log.d(TAG, "<==getTutorialStatus: " + is_enable_tutorial);
		return is_enable_tutorial;
	}

}
