/*
 * Displays the programs of the channel passed in the launching intent and opens a detail screen
 * for the program the user picks. onCreate reads the channel and wires the title and back button.
 * Each onResume rebuilds the list and adapter through initUI, then asks the service for the
 * channel's programs when a network is available. The service answers through
 * onFinishServiceOperator, which parses the JSON and hands the result to updateProgramListUI on
 * the UI thread. openProgram, from the list-adapter callback interface, forwards the chosen
 * program to ViewProgramDetailActivity.
 */
package uncle.cup.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltario.fl1.cr1.backend.interchange.ServiceController;
import com.taltario.fl1.cr1.backend.interchange.enums.PortalOperation;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgramList;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IService;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IServiceCallback;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uncle.cup.project.interfaces.IListAdapterCallback;
import uncle.cup.project.log.Log;
import uncle.cup.project.util.FontUtil;
import uncle.cup.project.view.ProgramListAdapter;

/**
 * Shows the programs of a channel.
 */

public class ProgramListActivity extends Activity implements 
	IServiceCallback,IListAdapterCallback {

	private static final String TAG = "ProgramListActivity";

	private static final int SIGN_IN = 0;

	private static final int PICK_APP = 1;

	private static final int GRID_ITEM_NUMBER_BASE = 6;

	private ListView mProgramListLv = null;

	private ProgramListAdapter mProgramListAdapter = null;

	/** Shown when the program list is empty. */
	private RelativeLayout mRlEmpty = null;

	/**
	 * Handed to mProgramListAdapter in initUI and indexed by position in openProgram;
	 * updateProgramListUI prepends new programs to it and then calls notifyDataSetChanged.
	 */
	private IProgramList mProgramList = null;

	/**
	 * Grows by one false entry per program added in updateProgramListUI and is replaced with a new
	 * empty list on every onResume.
	 */
	private List<Boolean> mSelectList = null;

	private RelativeLayout mLayout = null;

	private ProgressBar mProgressBar = null;
	
	private IService mService = null;
	
	private IParser mParser = null;

	private int mMode = 0;

	private WindowManager mWindowManager = null;

	private TextView mTxtTitle = null;

	private Button mBtnCompleteBack = null;
	
	/**
	 * Set by the update-button listener and cleared again at the start of each onResume.
	 */
	private boolean mIsUpdateChannel = false;

	private IChannel mChannel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"==>onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_program_list); 

		// The caller must supply the channel under the "channel" extra; its name becomes the
		// title, and it is the channel whose programs onResume requests.
		mChannel = (IChannel) getIntent().getSerializableExtra
				("channel");

		// Service and parser come from the ServiceController singleton; initUI repeats the same
		// null checks, so either path leaves both set.
		if(mService == null){
			mService= ServiceController.getInstance(this).getService();			  
		}

		if(mParser == null){
			mParser= ServiceController.getInstance(this).getParser();			  
		}	 

		mWindowManager = getWindowManager();

		mProgramListLv = (ListView) findViewById (R.id.mProgramListLv);

		mTxtTitle = (TextView) findViewById(R.id.mTxtTitle);

		mBtnCompleteBack = (Button) findViewById (R.id.mBtnCompleteBack);

		mBtnCompleteBack.setOnClickListener(new  View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				finish();
				// The slide animations are applied right after finish so they take effect for the
				// closing transition.
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			}
		});


		mTxtTitle.setText(mChannel.getName());

		FontUtil.getInstance(this).setFont(mTxtTitle);

		Log.d(TAG,"<==onCreate");
	} 

	@Override
	protected void onResume() {
		Log.d(TAG,"==>onResume");
		super.onResume();
		
		mIsUpdateChannel = false;
		// initUI runs on every resume, so each return to this screen starts from a new list, a new
		// mSelectList and a new adapter before the programs are fetched again.
		initUI();
		
		// An optional "checked_channel" extra only reaches the logging overload of
		// updateProgramListUI; onResume already runs on the UI thread, so runOnUiThread runs the
		// task at once.
		final IChannel channel = (IChannel)getIntent().getSerializableExtra("checked_channel");

		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(channel != null ){
					updateProgramListUI(channel);
				}

			}

		});
		
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// Network information
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		
		// The request is sent only when an active network reports itself available; otherwise a
		// short network-error toast is shown and the progress bar is not touched.
		if(activeNetInfo != null && activeNetInfo.isAvailable()) {
			// Network is OK.
			mProgressBar.setVisibility(View.VISIBLE);
			// This activity is passed as the callback, so the reply arrives later in
			// onFinishServiceOperator.
			mService.getProgramList(this,mChannel);
			
		} else {
			// Unavailable.
			Toast.makeText(this, "網路連線錯誤, 請檢查網路喔！" , Toast.LENGTH_SHORT).show();
		}
		Log.d(TAG,"<==onResume");
	}

	/**
	 * Only logs the size of the current list; the channel argument is not read.
	 */
	private void updateProgramListUI(IChannel channel){
		Log.d(TAG,"==>updateAppListUI: " + mProgramList.getList().size());
		Log.d(TAG,"<==updateAppListUI: " + mProgramList.getList().size());
	}

	private void updateProgramListUI(IProgramList programList){
		
		 
		if(programList!=null){
			Log.d(TAG,"==>updateAppListUI II: " + programList.getList().size());

			// Each program is inserted at index 0, so the incoming order is reversed and placed
			// ahead of existing entries: programs A, B, C arriving in that order end up as C, B, A
			// at the front. mSelectList gets one false entry per program, appended at its end.
			for(int i = 0 ; i < programList.getList().size() ; i++){
				IProgram program = programList.getList().get(i);
				Log.d(TAG,"model>>" + program.getDescription() );
				Log.d(TAG,"url>>" + program.getStartUrl());
				Log.d(TAG,"content url>>" + program.getUpdatedTime());
				mProgramList.getList().add(0,program);

				mSelectList.add(false);
			}

			// Visibility follows the size after merging, so a response with zero programs on an
			// empty list shows mRlEmpty.
			if(mProgramList.getList().size() == 0){
				mRlEmpty.setVisibility(View.VISIBLE);
			}else{
				mRlEmpty.setVisibility(View.GONE);
			}

			if(mProgramList.getList().size()>0){
				mProgramListAdapter.notifyDataSetChanged();
			}
		 	

			 
		}
		Log.d(TAG,"<==updateAppListUI II :" + mProgramList.getList().size());
	}


	/**
	 * Do startup UI adjustments.
	 */
	private void initUI() {

		mProgressBar = (ProgressBar) findViewById( R.id.mProgressBar );

		mRlEmpty = (RelativeLayout) findViewById( R.id.mRlEmpty );

		mLayout = (RelativeLayout) findViewById( R.id.mMainLayout );

		if(mService == null){
			mService= ServiceController.getInstance(this).getService();			  
		}

		if(mParser == null){
			mParser= ServiceController.getInstance(this).getParser();			  
		}

		// Uses the same parser call as the JSON responses, here with null in place of a response
		// string.
		mProgramList = mParser.getProgramList( null );

		mSelectList = new ArrayList<Boolean>();
		
		mProgramListAdapter = new ProgramListAdapter(this,mProgramList);
		mProgramListLv.setAdapter(mProgramListAdapter);
		
	} 

	private View.OnClickListener UpdateBtnclicklistener = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG,"==> UpdateBtnclicklistener onClick: " + mIsUpdateChannel);
			// Marks a channel-list request as in progress and shows the progress bar while it
			// runs.
			mIsUpdateChannel = true;
			mService.getChannelList(ProgramListActivity.this);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onFinishServiceOperator(PortalOperation operation,int returnCode, final String jsonResult) {
		try{
			Log.d(TAG,"==>onFinishServiceOperator");
			// Responses that arrive after finish() are ignored, so the views of a closing activity
			// are never touched.
			if(this.isFinishing() == false){
				switch(operation){
				case GET_PROGRAM_LIST:{

					// Parsing runs on whatever thread delivers the callback; only the view updates
					// are posted to the UI thread. If parsing yields null, nothing is posted and
					// the progress bar stays visible.
					final IProgramList programList =  mParser.getProgramList(jsonResult);
					
					if(programList!=null){
						
						Log.d(TAG,"Check: " + programList.getList().size());
						
						runOnUiThread(new Runnable(){

							@Override
							public void run() {

								mProgressBar.setVisibility(View.INVISIBLE);
								
								updateProgramListUI(programList);

							}

						});
					}
					
				}
				break;

				default:
					break;
				}
			}
			
		
			Log.d(TAG,"<==onFinishServiceOperator");
		}catch(Exception err){
			Log.e(TAG,"onFinishServiceOperator",err);
		}
	}

	@Override
	public void openChannel(int position) {

	}

	@Override
	public void openProgram(int position) {
		Log.d(TAG,"==>openProgram");
		// position indexes mProgramList directly, so it must match the adapter's row order.
		IProgram selectedProgram = mProgramList.getList().get(position);
		if(selectedProgram != null ){
			Log.d(TAG,"check: " + selectedProgram.getId());
			Intent intent = new Intent();
			intent.setClass(this, ViewProgramDetailActivity.class);
			Bundle bundle = new Bundle();
			// The program travels as a Serializable extra under "program", the key
			// ViewProgramDetailActivity reads.
			bundle.putSerializable("program", (Serializable) selectedProgram);
			intent.putExtras(bundle); 
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}
		Log.d(TAG,"<==openProgram");
	}

	@Override
	public void exeRegisterChannel(IChannel channel) {


	}

	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message i_MsgMessage) {

			// The bounds check maps msg.what onto WhatAbout ordinals: 0 logs CHECK_CHANNEL, while
			// 1 (GET_CHANNEL_LIST) matches no case and is ignored.
			if(i_MsgMessage.what < wa.length){

				switch(wa[i_MsgMessage.what]){
				case CHECK_CHANNEL:
					Log.d(TAG,"CHECK_CHANNEL");

				break;
				}
			}
		}
	};
		public enum WhatAbout {
			CHECK_CHANNEL,
			GET_CHANNEL_LIST;
		};

		/**
		 * Cached once so handleMessage can index ordinals without calling values() per message.
		 */
		public static WhatAbout[] wa = WhatAbout.values();

}
