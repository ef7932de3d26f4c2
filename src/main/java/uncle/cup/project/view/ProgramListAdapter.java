/*
 * Adapts a program list to rows showing each program's update date and description. Each row also
 * has a link button, shown only for http or https start URLs. Rows reuse their views through a
 * holder kept in the view tag. Tapping the link asks the hosting IListAdapterCallback context to
 * open the program at that position, then refreshes the list. Fonts are applied to the button and
 * both text views on every bind.
 */
package uncle.cup.project.view;

import android.app.Activity;
import android.content.Context;
import android.net.ParseException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgramList;
import com.taltario.fl1.lazyloader.lazyload.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import uncle.cup.project.R;
import uncle.cup.project.interfaces.IListAdapterCallback;
import uncle.cup.project.util.FontUtil;

public class ProgramListAdapter extends BaseAdapter {
    private static final String TAG = "ProgramListAdapter";

    private IProgramList mProgramList = null;

    private Context mContext = null;
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;

    private ImageLoader mImageLoader = null;

    /**
     * Set to 0 in the constructor and changed nowhere in this class, so rows always take the
     * mode-0 binding.
     */
    private int mMode;

    public WindowManager mWindowManager = null;

    /**
     * ctx must be an Activity because it is cast to get its window manager; an ImageLoader failure
     * is only logged.
     */
    public ProgramListAdapter(Context ctx, IProgramList list) {
        Log.d(TAG, "==>PortalAppPickAdapter");

        this.mContext = ctx;
        mProgramList = list;

        mMode = 0;

        mWindowManager = ((Activity) mContext).getWindowManager();

        try {
            mImageLoader = new ImageLoader(mContext);
        } catch (IOException e) {
            Log.e(TAG, "PortalAppListAdapter", e);
        }

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();

    }

    @Override
    public int getCount() {
        // Modes 0 and 1 both count the full list; any other mode gives -1.
        int ret = -1;

        if (mMode == 0) {
            ret = mProgramList.getList().size();
        } else if (mMode == 1) {
            ret = mProgramList.getList().size();
        } else {
            Log.e(TAG, "getCount Error");
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View cv, ViewGroup parent) {
        ViewHolder holder;

        if (cv == null) {
            cv = inflater.inflate(R.layout.item_in_program_list_new, null);

            // setup holder
            holder = new ViewHolder();
            holder.mTvDate = (TextView) cv
                    .findViewById(R.id.mTvDate);
            holder.mTvDescription = (TextView) cv
                    .findViewById(R.id.mTvDescription);

            holder.mBtnUrl = (Button) cv
                    .findViewById(R.id.mBtnUrl);

            cv.setTag(holder);
        } else {
            // recycle holder
            holder = (ViewHolder) cv.getTag();
        }

        String url = mProgramList.getList().get(position).getStartUrl();
        Log.d(TAG, "Check start_url: " + url);
        if ((url == null) || url.length() == 0) {
            holder.mBtnUrl.setVisibility(View.INVISIBLE);
        } else {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                holder.mBtnUrl.setVisibility(View.VISIBLE);
            } else {
                holder.mBtnUrl.setVisibility(View.INVISIBLE);
            }
        }

        // A new listener is made on every bind. It captures the program at bind time and passes
        // position to openProgram, which runs only when the start URL is not null and the host
        // implements IListAdapterCallback.
        holder.mBtnUrl.setOnClickListener(new View.OnClickListener() {
            IProgram program = mProgramList.getList().get(position); 
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click On link: " + program.getStartUrl());
                if ((program.getStartUrl() != null)
                        && (mContext instanceof IListAdapterCallback)) {
                    ((IListAdapterCallback) mContext).openProgram(position);
                }
                notifyDataSetChanged();
            }
        });

        if (mMode == 0) {
            String date = mProgramList.getList().get(position).getUpdatedTime();
            // Shows the text before the last "T", so "aTbTc" shows "aTb". The updated time must
            // contain a "T"; otherwise lastIndexOf gives -1 and subSequence throws.
            holder.mTvDate.setText(date.subSequence(0,date.lastIndexOf("T")));
            holder.mTvDescription.setText(mProgramList.getList().get(position).getDescription());
            Log.d(TAG, "date: " + mProgramList.getList().get(position).getUpdatedTime());
            
        }

        FontUtil.getInstance(mContext).setFont(holder.mBtnUrl);
        FontUtil.getInstance(mContext).setFont(holder.mTvDate);
        FontUtil.getInstance(mContext).setFont(holder.mTvDescription);
        return cv;
    }

    /**
     * Parses text in the form hh:mm a MM/dd/yyyy, using the Taiwan locale, into epoch
     * milliseconds. Any parse failure is caught and logged, and the method returns 0.
     */
    private static long parseDate(String text) throws ParseException {
        long timestamp = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "hh:mm a MM/dd/yyyy", Locale.TAIWAN);
            formatter.setTimeZone(TimeZone.getTimeZone("TAIWAN"));
            timestamp = formatter.parse(text).getTime();
        } catch (Exception err) {
            Log.e(TAG, "parseDate", err);
        }
        return timestamp;
    }


    public static class ViewHolder {
        public TextView mTvDate;
        public TextView mTvDescription;
        public Button mBtnUrl;
    }

    public void destroy() {

    }
}
