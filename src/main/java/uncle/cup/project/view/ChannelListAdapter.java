/*
 * Adapts a channel list to list rows, showing each channel's name, its description and a sport
 * icon chosen from its name and registration state. Rows reuse their views through a holder stored
 * in the view tag. Taps only act in mode 0, and only when the context implements
 * IListAdapterCallback. In that case the icon toggles the channel's registration and reports it,
 * while the info area and the next button open the channel by position. setMode switches modes and
 * clears the shared selection flags when returning to mode 0.
 */
package uncle.cup.project.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.lazyloader.lazyload.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uncle.cup.project.R;
import uncle.cup.project.interfaces.IListAdapterCallback;
import uncle.cup.project.log.Log;
import uncle.cup.project.util.FontUtil;

public class ChannelListAdapter extends BaseAdapter {
	private static final String TAG = "ChannelListAdapter";

	private IChannelList mChannelList = null;

	/**
	 * Selection flags shared with the caller; setMode(0) resets each one to false in place.
	 */
	private ArrayList<Boolean> mSelectList = null;
	private Context mContext = null;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses with one from its
	 * own context.
	 */
	private static LayoutInflater inflater = null;

	private ImageLoader mImageLoader = null;

	private int mMode;
	
	private WindowManager windowManager = null;

	private static final int[] mCoverImage = {
		R.drawable.app_unknow, 
		R.drawable.previous, 
		R.drawable.right, 
	};


	/**
	 * ctx must be an Activity and selectedList must be an ArrayList, since both are cast here. If
	 * ImageLoader setup fails, the error is only logged and mImageLoader stays null.
	 */
	public ChannelListAdapter(Context ctx, IChannelList list,
			List<Boolean> selectedList, int mode) {
		Log.d(TAG, "==>ChannelListAdapter");

		this.mContext = ctx;
		mChannelList = list;
		mSelectList = (ArrayList<Boolean>) selectedList;
		mMode = mode;

		windowManager = ((Activity) mContext).getWindowManager();

		try {
			mImageLoader = new ImageLoader(mContext);
		} catch (IOException e) {
			Log.e(TAG, "PortalAppListAdapter", e);
		}

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Modes 0 and 1 both show the whole list; any other mode returns -1.
		int ret = -1;

		if (mMode == 0) {
			ret = mChannelList.getList().size();
		} else if (mMode == 1) {
			ret = mChannelList.getList().size();
		} else {
			Log.e(TAG, "getCount Error");
		}
		return ret;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the channel; channels are looked up through the
		// channel list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View cv, ViewGroup parent) {
		ViewHolder holder;

		// Only a fresh row is inflated and has its child views looked up; recycled rows reuse the
		// holder from their tag.
		if (cv == null) {
			cv = inflater.inflate(R.layout.item_in_channel_list, null);

			// setup holder
			holder = new ViewHolder();
			holder.mIvChannelIcon = (ImageView) cv
					.findViewById(R.id.mIvChannelIcon);
			holder.mTvName = (TextView) cv
					.findViewById(R.id.mTvName);
			holder.mTvDescription = (TextView) cv
					.findViewById(R.id.mTvDescription);
			holder.mTvdate = (TextView) cv
					.findViewById(R.id.mTvCalendar);
			
		

			holder.mBtnNext = (ImageButton) cv
					.findViewById(R.id.mBtnNext);

			holder.mLlAppInfo = (LinearLayout) cv
					.findViewById(R.id.mLlAppInfo);

			cv.setTag(holder);
		} else {
			// recycle holder
			holder = (ViewHolder) cv.getTag();
		}
		
		// Captured as final so the icon listener toggles the channel bound at this position.
		final IChannel channel = mChannelList.getList().get(position);

		displayChannelIcon(holder.mIvChannelIcon,
				mChannelList.getList().get(position));

		holder.mTvName.setText(mChannelList.getList().get(position).getName());

		holder.mTvDescription.setText(mChannelList.getList().get(position)
				.getDescription());

		FontUtil.getInstance(mContext).setFont(holder.mTvdate);
		FontUtil.getInstance(mContext).setFont(holder.mTvName);
		FontUtil.getInstance(mContext).setFont(holder.mTvDescription);
		
		// Replaces the listener displayChannelIcon just set. Both flip the registration flag
		// before calling back, so the callback sees the new state.
		holder.mIvChannelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mMode == 0) && (mContext instanceof IListAdapterCallback)) {
					channel.setRegistered(!channel.isRegistered());
					((IListAdapterCallback) mContext).exeRegisterChannel(channel);
				}
			}
		});

		// The info area and the next button do the same thing: in mode 0 they open the channel at
		// this position.
		holder.mLlAppInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mMode == 0) && (mContext instanceof IListAdapterCallback)) {
					((IListAdapterCallback) mContext).openChannel(position);
				}
			}
		});
		
		holder.mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mMode == 0) && (mContext instanceof IListAdapterCallback)) {
					((IListAdapterCallback) mContext).openChannel(position);
				}
			}
		});
		return cv;
	}



	/**
	 * @return Return the mMode.
	 * @category get
	 */
	public int getMode() {
		return mMode;
	}

	/**
	 * @param mode
	 *            The mMode to set.
	 * @category set
	 */
	public void setMode(int mode) {
		// Switching to mode 0 clears every selection flag, while other modes keep them.
		// notifyDataSetChanged then redraws the rows under the new mode.
		if (mode == 0)
			for (int i = 0; i < mSelectList.size(); i++) {
				mSelectList.set(i, false);
			}

		this.mMode = mode;

		notifyDataSetChanged();
	}

	public static class ViewHolder {
		public ImageView mIvChannelIcon;
		public TextView mTvName;
		public TextView mTvDescription;
		public TextView mTvdate;
		
		public ImageButton mBtnNext;
		public LinearLayout mLlAppInfo;
	}
	
	/**
	 * Starts from the unknown icon so a recycled row never keeps a previous sport icon. It then
	 * checks the keyword groups in order: basketball, soccer, baseball, tennis. The first match
	 * wins, and the registration state picks the in or out variant. For example, a registered
	 * channel named "NBA Finals" gets basketball_in, an unregistered one gets basketball_out, and
	 * a name with no keyword keeps the unknown icon.
	 */
	private void displayChannelIcon(ImageView icon , final IChannel channel) {
		Log.d(TAG, "==>displayChannelIcon");
		
		String name = channel.getName();
		
		icon.setImageResource(R.drawable.app_unknow);
		
		Log.d(TAG, "check: " + name + ":" + channel.isRegistered());
			if (channel.isRegistered()) {
				// contains is case-sensitive, so only the listed spellings match; for example,
				// "Nba" matches no group.
				if (name.contains("nba") || name.contains("NBA") || name.contains("籃球")) {
					icon.setImageResource(R.drawable.basketball_in);
				}
				else if (name.contains("世界杯") || name.contains("足球") || name.contains("世足")) {
					icon.setImageResource(R.drawable.soccer_in);
				}
				else if (name.contains("MLB") || name.contains("mlb") || name.contains("棒球")) {
					icon.setImageResource(R.drawable.baseball_in);
				}
				else if (name.contains("溫布頓") || name.contains("tennis") || name.contains("網球")) {
					icon.setImageResource(R.drawable.tennis_in);
				}
			} else {
				if (name.contains("nba") || name.contains("NBA") || name.contains("籃球")) {
					icon.setImageResource(R.drawable.basketball_out);
				}
				else if (name.contains("世界杯") || name.contains("足球") || name.contains("世足")) {
					icon.setImageResource(R.drawable.soccer_out);
				}
				else if (name.contains("MLB") || name.contains("mlb") || name.contains("棒球")) {
					icon.setImageResource(R.drawable.baseball_out);
				}
				else if (name.contains("溫布頓") || name.contains("tennis") || name.contains("網球")) {
					icon.setImageResource(R.drawable.tennis_out);
				}
			}
		
		// A tap toggles registration only in mode 0 and only when the host implements the
		// callback.
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mMode == 0) && (mContext instanceof IListAdapterCallback)) {
					channel.setRegistered(!channel.isRegistered());
					((IListAdapterCallback) mContext).exeRegisterChannel(channel);
				}
			}
		});
		Log.d(TAG, "<==displayChannelIcon");
	}

	public void destroy() {
	}
}
