/*
 * Non-cancellable-by-touch dialog showing a progress bar, a count text and a spinner ring, all
 * inflated from update_progress_dialog. changeStatus switches the display from the ring to the
 * bar. The setters post their view updates through the Activity's runOnUiThread, so they can be
 * called from background threads. Because the context is cast to Activity, it must be an Activity.
 */
package com.taltario.fl1.webappautoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateProgressDialog extends Dialog
{
    public static final String TAG = "UpdateProgressDialog";
    
    private LinearLayout mUIProgressLayout = null;
    private ProgressBar mUIProgressBar =null;
    private TextView mCurrentCount= null;
    private TextView mTotalSize = null;
    private Context mContext = null;
    private ProgressBar mUIProgressRing = null;
    
    public UpdateProgressDialog(Context context, int theme)
    {
        super(context, theme);
        
        // Touches outside the dialog do not dismiss it.
        super.setCanceledOnTouchOutside(false);
        mContext = context;
        setContentView(R.layout.update_progress_dialog);

        mUIProgressBar = (ProgressBar)findViewById(R.id.mUIProgressBar);
        mCurrentCount = (TextView)findViewById(R.id.mUICurrentCount);
        mUIProgressLayout = (LinearLayout) findViewById(R.id.mUIProgressLayout);

        mUIProgressRing = (ProgressBar)findViewById(R.id.mUIProgressRing);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Touches views directly, so unlike the setters it must be called on the UI thread.
     */
    public void changeStatus()
    {
        mUIProgressLayout.setVisibility(View.VISIBLE);
        mUIProgressBar.setVisibility(View.VISIBLE);
        mUIProgressRing.setVisibility(View.INVISIBLE);
    }
    
    public void setProgress(final int prog)
    {
        ((Activity) mContext).runOnUiThread(new Runnable()  
        {  
            public void run()  
            {  
                mUIProgressBar.setProgress(prog);  
            }  
        });
    }

    /**
     * The text is currentCount followed by a percent sign; for example, 42 gives "42%". totalCount
     * plays no part in the text.
     */
    public void setPercentage(int totalCount, int currentCount)
    {
        ((Activity) mContext).runOnUiThread(new Runnable()  
        {  
            public void run()  
            {  
                mCurrentCount.setText(String.valueOf(currentCount)+"%");  
            }  
        });
    }
    /**
     * Shows currentCount as plain digits, with no percent sign.
     */
    public void setPercentage(int currentCount)
    {
        ((Activity) mContext).runOnUiThread(new Runnable()  
        {  
            public void run()  
            {  
                mCurrentCount.setText(String.valueOf(currentCount));  
            }  
        });
    }
}
