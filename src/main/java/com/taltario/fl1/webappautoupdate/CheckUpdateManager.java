/*
 * Schedules a daily broadcast alarm whose receiver sets a "check_update" flag in
 * SharedPreferences, and shows one prebuilt update dialog when asked. getInstance stores the
 * context and button listeners in static fields before creating the single instance, because the
 * constructor builds the dialog from them. showUpdateDialog shows the dialog only when the flag is
 * set and a remotely fetched update time is new. The dialog is shown on the main looper, and
 * showing it or pressing update clears the flag. startCheckUpdateAlarm registers the receiver, and
 * stopCheckUpdateAlarm unregisters it, so start must come before stop.
 */
package com.taltario.fl1.webappautoupdate;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.taltario.fl1.webappautoupdate.utility.FiabciUtility;

import java.util.Calendar;

public class CheckUpdateManager 
{
    private static final String TAG = CheckUpdateManager.class.getName();
    private static final String CHECH_UPDATE = "check_update";
    /**
     * Hour, minute and second of zero make the alarm fire at midnight.
     */
    private static final int ALERM_HOUR = 00;
    private static final int ALERM_MINUTE = 00;
    private static final int ALERM_SECOND = 00;
    /**
     * Preferences file shared by isNeedToCheck and setCheckUpdate.
     */
    private static final String PREF_NAME = "phollow";
    private static final long ALERM_REPEAT_INTERVAL_TIME = AlarmManager.INTERVAL_DAY;
    private static final Object mInstanceLock = new Object();

    public static CheckUpdateManager mInstance = null;

    /**
     * The context and listeners are stored only on the first call; later calls return the existing
     * instance unchanged.
     */
    public static CheckUpdateManager getInstance(Context context, PositiveOnClickListener positiveOnClickListener, NeutralOnClickListener neutralOnClickListener) 
    {
        synchronized (mInstanceLock) 
        {
            if (mInstance == null) 
            {
                mContext = context;
                mPositiveOnClickListener = positiveOnClickListener;
                mNeutralOnClickListener = neutralOnClickListener;
                mInstance = new CheckUpdateManager();
            }
        }
        return mInstance;
    }
    
    /**
     * Static, and set by getInstance before the constructor runs, because the constructor reads
     * all three.
     */
    private static Context mContext = null;
    private static PositiveOnClickListener mPositiveOnClickListener = null;
    private static NeutralOnClickListener mNeutralOnClickListener = null;
    private PendingIntent mCheckUpdateIntent = null;
    private AlertDialog mUpdateDialog = null;   
    private CheckUpdateReceiver mCheckUpdateReceiver = null;
    
    public CheckUpdateManager()
    {
        AlertDialog.Builder mUpdateDialogBuilder = new AlertDialog.Builder(mContext);
        mUpdateDialogBuilder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mPositiveOnClickListener.onClick(dialog, which);
                // Clearing the flag stops the dialog from showing again until the next alarm sets
                // the flag.
                setCheckUpdate(mContext, false);
            }
        });

        mUpdateDialogBuilder.setNeutralButton(R.string.later_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mNeutralOnClickListener.onClick(dialog, which);                
            }
        });
        mUpdateDialog = mUpdateDialogBuilder.create();
    }
    
    public interface PositiveOnClickListener
    {
        public void onClick(DialogInterface dialog, int which);
    }
    
    public interface NeutralOnClickListener
    {
        public void onClick(DialogInterface dialog, int which); 
    }
    
    public void startCheckUpdateAlarm()
    {
        Log.d(TAG, "===>startCheckUpdateAlarm");

        if (mCheckUpdateIntent == null) 
        {
         // prepare check update alarm intent
            Intent intent = new Intent(CheckUpdateReceiver.CHECK_UPDATE_ALARM);
            // Built only once, so later start calls reuse the same PendingIntent. That lets
            // stopCheckUpdateAlarm cancel the matching alarm.
            mCheckUpdateIntent = PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        if (mCheckUpdateReceiver == null)
        {
            mCheckUpdateReceiver = new CheckUpdateReceiver();
        }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(CheckUpdateReceiver.CHECK_UPDATE_ALARM);
        filter.addAction(CheckUpdateReceiver.SHOW_UPDATE_DIALOG);

        try 
        {
            // Unregistering first keeps repeated start calls from registering the receiver twice.
            // The exception thrown when it is not yet registered is ignored.
            mContext.unregisterReceiver(mCheckUpdateReceiver);
        } catch (Exception e) {};
        
        mContext.registerReceiver(mCheckUpdateReceiver, filter);
        
        // set alarm manager
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // Targets tomorrow at 00:00:00. Calendar is lenient by default, so day-of-month + 1 on Jan
        // 31 rolls over to Feb 1.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)+1 , ALERM_HOUR, ALERM_MINUTE, ALERM_SECOND);
        // RTC uses wall-clock time and does not wake the device. The alarm repeats once a day
        // after the first trigger.
        am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), ALERM_REPEAT_INTERVAL_TIME, mCheckUpdateIntent);
        
        Log.d(TAG, "<===startCheckUpdateAlarm");
    }
    
    public void stopCheckUpdateAlarm()
    {
        Log.d(TAG, "===>stopCheckUpdateAlarm");

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mCheckUpdateIntent != null)
        {
            am.cancel(mCheckUpdateIntent);
        }
        
        // Expects the receiver registered by startCheckUpdateAlarm; Android throws if it was never
        // registered.
        mContext.unregisterReceiver(mCheckUpdateReceiver);
        
        Log.d(TAG, "<===stopCheckUpdateAlarm");
    }
    
    /**
     * A missing key counts as false, so no check happens before the first alarm fires.
     */
    public static boolean isNeedToCheck(Context context)
    {
        boolean re = false;
        SharedPreferences setting = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    
        Log.d(TAG, "===>isNeedToCheck "+setting.contains(CHECH_UPDATE));
        if (setting.contains(CHECH_UPDATE))
        {
            Log.d(TAG, "<===isNeedToCheck "+setting.getBoolean(CHECH_UPDATE, false));
            re = setting.getBoolean(CHECH_UPDATE, false);
        }
        else
        {
            Log.d(TAG, "<===isNeedToCheck");
        }
        
        return re;
    }
    
    public static void setCheckUpdate(Context context, boolean isChecked)
    {
        Log.d(TAG, "===>setCheckUpdate");
        
        SharedPreferences setting = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a following isNeedToCheck sees the new value.
        setting.edit().putBoolean(CHECH_UPDATE, isChecked).commit();
        
        Log.d(TAG, "<===setCheckUpdate");
    }

    /**
     * Inner class, so it can reach the outer instance's dialog. SHOW_UPDATE_DIALOG broadcasts
     * supply the dialog text in "title" and "message" extras.
     */
    public class CheckUpdateReceiver extends BroadcastReceiver
    {
        public static final String CHECK_UPDATE_ALARM = "com.taltario.fl1.phollowplugin.receiver.check_update";
        public static final String SHOW_UPDATE_DIALOG = "com.taltario.fl1.phollowplugin.receiver.show_dialog";
        public static final String TAG = "CheckUpdateReceiver";
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(CHECK_UPDATE_ALARM))
            {
                Log.d(TAG, "===>checkUpdate onReceive");
                setCheckUpdate(context, true);
                Log.d(TAG, "<===checkUpdate onReceive");
            }
            else if (intent.getAction().equals(SHOW_UPDATE_DIALOG))
            {
                Log.d(TAG, "===>show_dialog onReceive");
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                
                mUpdateDialog.setTitle(title);
                mUpdateDialog.setMessage(message);
                mUpdateDialog.show();
                
                setCheckUpdate(context, false);
                Log.d(TAG, "<===show_dialog onReceive");
            }
        }
    }
    
    /**
     * The dialog is shown only if it is not already showing and the flag is set. The update time
     * is fetched on a new thread to keep network work off the caller's thread, and nothing happens
     * when it equals lastUpdateTime or is -1.
     */
    public void showUpdateDialog(final String title, final String message, final String appInfoRestUrl, final long lastUpdateTime)
    {
        Log.d(TAG, "==>showUpdateDialog"); 
        
        if (mUpdateDialog.isShowing() == false && isNeedToCheck(mContext))
        {
            new Thread() 
            {  
                @Override 
                public void run() 
                {
                    long update_time = 0;

                    update_time = FiabciUtility.getUpdatedTime(appInfoRestUrl);
                    Log.i(TAG, "update_time " + update_time);

                    if (update_time != lastUpdateTime && update_time != -1)
                    {
                        // The dialog has to be shown on the UI thread, so the work is posted to
                        // the main looper of the stored context.
                        new Handler(mContext.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Log.d(TAG, "===>show_dialog");
                                mUpdateDialog.setTitle(title);
                                mUpdateDialog.setMessage(message);
                                mUpdateDialog.show();

                                setCheckUpdate(mContext, false);
                                Log.d(TAG, "<===show_dialog");
                            }
                        });
                    }
                }
            }.start();
        }

        Log.d(TAG, "<==showUpdateDialog"); 
    }
}
