/*
 * Keeps a local database of web apps in step with channel lists from a server, and downloads new
 * web apps on background threads. Channel lists are matched against the stored rows by id,
 * ignoring case, through DataBaseManager: rows are inserted, updated or deleted, and each stored
 * registration flag is kept. addWebApp picks its path by URL suffix: a .zip is fetched to private
 * storage and unzipped, a .json manifest and the files it lists are fetched into a timestamped
 * folder on external storage, and any other URL is only recorded. URLs in flight are held in
 * mDownloading, so isExistUrl refuses repeats. Icon and zip fetches run on a worker thread while
 * the caller blocks on mProccessLock, and the result comes back through the shared static
 * mFilePath.
 */
package com.taltario.fl1.webappautoupdate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;
import com.taltario.fl1.webappautoupdate.database.DataBaseManager;
import com.taltario.fl1.webappautoupdate.interfaces.IDownloadProgressCB;
import com.taltario.fl1.webappautoupdate.interfaces.IDownloadWebApp;
import com.taltario.fl1.webappautoupdate.utility.FiabciUtility;
import com.taltario.fl1.webappautoupdate.utility.UnzipUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WebAppManager
{
    public static final String TAG = "WebAppManager";
    /**
     * Must be set before any other member is used: every database lookup, getDir call and Toast
     * reads it, and none of them checks it for null.
     */
    public static Context mContext = null;

    /**
     * Result slot shared by getFilePathFromURL and getZipFilePathFromURL. The worker thread writes
     * it, and the caller reads it after mProccessLock opens. Callers hold mDownloadLock so that
     * two fetches never write it at once.
     */
    private static String mFilePath = null;
    private static String mJsonString = null;
    /**
     * Written on the handler's thread from the last download message: true after
     * DOWNLOAD_COMPLETE, false after DOWNLOAD_FAIL.
     */
    private static boolean mDownloadComplete = false;
    /**
     * Gate between a caller and its fetch worker. The worker opens it when done, and the caller
     * blocks on it and then closes it again, so the next fetch waits afresh.
     */
    private static final ConditionVariable mProccessLock = new ConditionVariable();
    /** Held for one download, so mFilePath and mProccessLock serve one download at a time. */
    private static final Object mDownloadLock = new Object();
    /**
     * URLs whose download thread is still running. Each is added on the caller's thread before the
     * thread starts and removed by that thread. The list is synchronized because worker threads
     * remove entries while callers add and check them.
     */
    private static List<String> mDownloading = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Values for Message.what, read by mDownloadHandler to choose the Toast it shows.
     */
    private static final int DOWNLOAD_COMPLETE = 0;
    private static final int DOWNLOAD_FAIL = 1;
    
    /**
     * A URL counts as present if the database already holds it (searchItem) or a download for it
     * is in flight. A null url gives false without touching the database. For example, a URL whose
     * zip is still downloading gives true even though it has no row yet.
     */
    public static boolean isExistUrl(String url)
    {
        boolean is_exist = false;
        if (url != null)
        {
            if (DataBaseManager.getInstance(mContext).searchItem(url) == true)
            {
                is_exist = true;
            }
            if (mDownloading.contains(url) == true)
            {
                is_exist = true;
            }
        }
        return is_exist;
    }
    
    public static List<WebAppModel> getWebApps()
    {
        // Get all web apps from database
        return DataBaseManager.getInstance(mContext).getAllItem();
    }
    
    /**
     * Copies the channel's fields into a model and writes them over the row with the same id. Only
     * existing rows are changed: a channel with no row returns false and nothing is inserted. The
     * result is true only when updateItem reports success. A null channel throws at the first log
     * line.
     */
    public static boolean updateChannel(IChannel channel)
    {
        Log.d(TAG, "==>updateChannel: " + channel.getId());
        boolean result = false;
        WebAppModel model_data = new WebAppModel();
        
        model_data.mName = channel.getName();
        model_data.mStartPageUrl = channel.getStartUrl();
        model_data.mId = channel.getId();
        model_data.mDescription = channel.getDescription();
        model_data.mUpdatedTime = channel.getUpdatedTime();
        model_data.mCreatedTime = channel.getCreatedTime();
        
        model_data.mIsRegistered = channel.isRegistered();
        
        if (DataBaseManager.getInstance(mContext).getItem(model_data.mId) != null)
        {
            if(DataBaseManager.getInstance(mContext).updateItem(model_data.mName, model_data.mStartPageUrl, model_data.mId, model_data.mDescription,
                    model_data.mUpdatedTime, model_data.mCreatedTime, model_data.mIsRegistered))
            {
                result = true;
            }
        }
        Log.d(TAG, "name: " + model_data.mName);
        Log.d(TAG, "<==updateChannel" + ":" + result);
        return result;
    }
    
    /**
     * Linear search by id, ignoring case, so "ABC" matches "abc". Returns the matching element of
     * channelList rather than the argument, or null when nothing matches or either argument is
     * null.
     */
    private static IChannel isChannelExistInList(IChannel channel, IChannelList channelList)
    {
        IChannel result = null;
        
        if (channel != null && channelList != null)
        {
            for (int i = 0; i < channelList.getList().size(); i++)
            {
                IChannel temp_channel = channelList.getList().get(i);
                if (channel.getId().equalsIgnoreCase(temp_channel.getId()))
                {
                    result = temp_channel;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Deletes the row for each listed id. Being static synchronized, two deleteChannels calls from
     * different threads run one after the other, though other database calls are not held off.
     */
    private static synchronized void deleteChannels(IChannelList removeChannelList)
    {
        Log.d(TAG, "==>deleteChannels: " + removeChannelList.getList().size());
        for (int i = 0; i < removeChannelList.getList().size(); i++)
        {
            IChannel channel = removeChannelList.getList().get(i);
            DataBaseManager.getInstance(mContext).deleteItem(channel.getId());
        }
        Log.d(TAG, "<==deleteChannels: " + removeChannelList.getList().size());
    }

    /**
     * Makes the database mirror newChannelList. Every old channel whose id is missing from the new
     * list is deleted, and every new channel is then inserted or updated, keeping the isRegistered
     * value of the old channel with the same id. Returns the channels written, in server order.
     * Example: old {A, B}, new {B, C}: A is deleted, B is updated and keeps its registration, C is
     * inserted, and the result is {B, C}.
     */
    public static IChannelList saveWebAppPlus(IChannelList newChannelList, IChannelList oldChannelList, IParser parser)
    {
        Log.d(TAG, "==>saveWebAppPlus: " + newChannelList.getList().size());
        // The two lists that parser.getChannelList(null) makes are used to collect the deletions
        // and the returned channels.
        IChannelList remove_list = parser.getChannelList(null);
        IChannelList result = parser.getChannelList(null);

        // Any exception ends the work at that point. Deletions and writes already done stay, and
        // the result holds only the channels handled before the failure.
        try
        {
            // find the channel to be removed
            for (int i = 0; i < oldChannelList.getList().size(); i++)
            {
                IChannel channel_in_db = oldChannelList.getList().get(i);
                if (isChannelExistInList(channel_in_db, newChannelList) == null)
                {
                    remove_list.getList().add(channel_in_db);
                }
            }
            // delete channels
            deleteChannels(remove_list);
            // add new channels or update channels
            for (int i = 0; i < newChannelList.getList().size(); i++)
            {
                IChannel channel_on_server = newChannelList.getList().get(i);
                for (int j = 0; j < oldChannelList.getList().size(); j++)
                {
                    IChannel channel_in_db = oldChannelList.getList().get(j);
                    if (channel_on_server.getId().equalsIgnoreCase(channel_in_db.getId()))
                    {
                        //update registering status
                        channel_on_server.setRegistered(channel_in_db.isRegistered());
                        // Only the first old entry with a matching id supplies the registration
                        // flag.
                        break;
                    }
                }
                
                // Insert or update is chosen from the database, not from oldChannelList, so a row
                // that exists but was left out of oldChannelList is updated rather than inserted a
                // second time.
                if(DataBaseManager.getInstance(mContext).getItem(channel_on_server.getId()) == null)
                {
                    if(DataBaseManager.getInstance(mContext).insertItem(channel_on_server.getName(), channel_on_server.getStartUrl(), channel_on_server.getId(),
                            channel_on_server.getDescription(), channel_on_server.getUpdatedTime(), channel_on_server.getCreatedTime(), channel_on_server.isRegistered()))
                    {
                        Log.d(TAG, "insert" + " - name: " + channel_on_server.getName());
                    }
                }
                else
                {
                    if(DataBaseManager.getInstance(mContext).updateItem(channel_on_server.getName(), channel_on_server.getStartUrl(), channel_on_server.getId(),
                            channel_on_server.getDescription(), channel_on_server.getUpdatedTime(), channel_on_server.getCreatedTime(), channel_on_server.isRegistered()))
                    {
                        Log.d(TAG, "update item" + " - name: " + channel_on_server.getName());
                    }
                }
                result.getList().add(channel_on_server);
            }
        }
        catch (Exception err)
        {
            Log.e(TAG, "saveWebAppPlus", err);
        }

        Log.d(TAG, "<==saveWebAppPlus:" + result.getList().size());
        return result;
    }

    /**
     * Unlike saveWebAppPlus, this deletes nothing and writes only server channels whose id is
     * already in oldChannelList. New channels are skipped and left out of the result. Example: old
     * {A, B}, new {B, C}: only B is written, and the result is {B}, while A's row stays.
     */
    public static IChannelList saveWebApps(IChannelList newChannelList, IChannelList oldChannelList, IParser parser)
    {
        Log.d(TAG, "==>saveWebApps: " + oldChannelList.getList().size());
        IChannelList result = parser.getChannelList(null);

        try
        {
            for (int i = 0; i < newChannelList.getList().size(); i++)
            {
                IChannel channel_server = newChannelList.getList().get(i);
                // Channels that are not yet known locally stop here.
                if (isChannelExistInList(channel_server, oldChannelList) != null)
                {
                    for (int j = 0; j < oldChannelList.getList().size(); j++)
                    {
                        IChannel channel_db = oldChannelList.getList().get(j);
                        if (channel_server.getId().equalsIgnoreCase(channel_db.getId()))
                        {
                            //update registering status
                            channel_server.setRegistered(channel_db.isRegistered());
                            break;
                        }
                    }
                    
                    if(DataBaseManager.getInstance(mContext).getItem(channel_server.getId()) == null)
                    {
                        if(DataBaseManager.getInstance(mContext).insertItem(channel_server.getName(), channel_server.getStartUrl(), channel_server.getId(),
                                channel_server.getDescription(), channel_server.getUpdatedTime(), channel_server.getCreatedTime(), channel_server.isRegistered()))
                        {
                            Log.d(TAG, "insert" + " - name: " + channel_server.getName());
                        }
                    }
                    else
                    {
                        if(DataBaseManager.getInstance(mContext).updateItem(channel_server.getName(), channel_server.getStartUrl(),
                                channel_server.getId(), channel_server.getDescription(), channel_server.getUpdatedTime(),
                                channel_server.getCreatedTime(), channel_server.isRegistered()))
                        {
                            Log.d(TAG, "update item" + " - name: " + channel_server.getName());
                        }
                    }
                    
                    result.getList().add(channel_server);
                }
            }
        }
        catch (Exception err)
        {
            // An exception ends the loop, and the channels already written stay written.
            Log.e(TAG, "saveWebApps", err);
        }

        Log.d(TAG, "<==saveWebApps:" + result.getList().size());
        
        return result;
    }
    
    /**
     * Inserts each channel whose id has no row yet. mIsRegistered is never copied from the
     * channel, so new rows always store false. Existing rows are left as they are. Returns the
     * same channelList object it was given.
     */
    public static IChannelList getWebApps(IChannelList channelList)
    {
        List<WebAppModel> result = new ArrayList<WebAppModel>();
        WebAppModel model_data = null;
        
        for (int i = 0; i < channelList.getList().size(); i++)
        {
            IChannel channel = channelList.getList().get(i);
            model_data = new WebAppModel();
            model_data.mName = channel.getName();
            model_data.mStartPageUrl = channel.getStartUrl();
            model_data.mId = channel.getId();
            model_data.mDescription = channel.getDescription();
            model_data.mUpdatedTime = channel.getUpdatedTime();
            model_data.mCreatedTime = channel.getCreatedTime();
            if(DataBaseManager.getInstance(mContext).getItem(model_data.mId) == null)
            {
                if(DataBaseManager.getInstance(mContext).insertItem(model_data.mName, model_data.mStartPageUrl, model_data.mId, model_data.mDescription, model_data.mUpdatedTime, model_data.mCreatedTime, model_data.mIsRegistered))
                {
                    Log.d(TAG, "name: " + model_data.mName);
                }
                result.add(model_data);
            }            
        }
        
        return channelList;
    }

    /**
     * Starts a background download and returns at once. The returned model carries mStartPageUrl
     * only when a download was started; otherwise it is blank and a Toast explains why. The real
     * outcome arrives through cb.onDownloadWebAppFinished on the worker thread, with a different
     * model object from the one returned.
     */
    public static WebAppModel addWebApp(final String url, final IDownloadWebApp cb)
    {
        final WebAppModel model_data = new WebAppModel();

        Log.d(TAG, "result:" + url + " result:" + isExistUrl(url));
        if (url != null && isExistUrl(url) == false)
        {           // Check network status here
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when there is no network, so both no network and an
            // unavailable one lead to the Toast and no download.
            if (info != null && info.isAvailable())
            {
                // Added before the thread starts, so a second call with the same URL is refused
                // while this one runs. In the zip and json branches the removal comes after the
                // catch, so it also happens when the download fails.
                mDownloading.add(url);
                model_data.mStartPageUrl = url;
                // The suffix test is case-sensitive: a URL ending ".ZIP" falls through to the
                // record-only branch.
                if (url.endsWith(".zip") == true)
                {
                    Thread thread = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            WebAppModel model_data = new WebAppModel();
                            String zip_file_path;
                            // mDownloadLock is held while getZipFilePathFromURL fills mFilePath,
                            // so a concurrent icon or zip fetch cannot overwrite the path before
                            // it is read back.
                            synchronized (mDownloadLock)
                            {
                                zip_file_path = getZipFilePathFromURL(url);
                            }
                            // getDir creates the private folder if it is missing. The archive is
                            // extracted there on top of whatever earlier apps left.
                            File internal_folder = mContext.getDir("mydir", Context.MODE_PRIVATE);
                            model_data.mStartPageUrl = url;
                            model_data.mName = null;
                            boolean unzip_complete = false;

                            Log.d(TAG, "zip_file_path: " + zip_file_path);

                            try
                            {
                                listFolderContent(internal_folder);
                                UnzipUtility.unzip(zip_file_path, internal_folder.getAbsolutePath()); // unzip into the internal folder
                                listFolderContent(internal_folder);
                                unzip_complete = true;
                                
                                // The row uses the URL as both start page and id, with a null
                                // name. This matches deleteWebApp, which deletes by URL.
                                DataBaseManager.getInstance(mContext).insertItem(model_data.mName, model_data.mStartPageUrl, model_data.mStartPageUrl, model_data.mDescription, model_data.mUpdatedTime, model_data.mCreatedTime, model_data.mIsRegistered);
                                
                                // The callback fires only after both the unzip and the insert
                                // succeed. On an exception it never fires, and only the log
                                // records the failure.
                                cb.onDownloadWebAppFinished(model_data); 
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "", e);
                            }

                            // The downloaded archive is removed whether or not unzipping worked,
                            // since its contents are either extracted already or not wanted.
                            if (zip_file_path != null)
                            {
                                File file = new File(zip_file_path);
                                if (file.exists() == true)
                                {
                                    file.delete();// remove zip file
                                }
                            }
                            if (unzip_complete == false)
                            {
                                File unzip_file = new File(model_data.mStartPageUrl);
                                if (unzip_file.exists() == true)
                                {
                                    deleteFile(unzip_file); // remove unzipped file
                                }
                            }
                            
                            mDownloading.remove(url);
                        }

                    });

                    thread.start();

                }
                else if (url.endsWith(".json"))
                {
                    Thread thread = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            WebAppModel model_data = new WebAppModel();
                            // The folder name is the current time to the second, fourteen digits
                            // from year to second, so two JSON downloads started in the same
                            // second share a folder.
                            Date date = new Date();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            String pic_time = sdf.format(date);

                            File sdcard_root = Environment.getExternalStorageDirectory();
                            File init_dir = new File(sdcard_root.getAbsolutePath() + File.separatorChar + "fiabci");
                            if (init_dir.exists() == false)
                            {
                                // mkdir makes one level only, which is why the base folder is made
                                // before the timestamp folder inside it.
                                init_dir.mkdir();
                            }
                            File next_dir = new File(init_dir.getAbsolutePath() + File.separatorChar + pic_time);
                            if (next_dir.exists() == false)
                            {
                                next_dir.mkdir();
                            }
                            String next_path = next_dir.getAbsolutePath();

                            // Base URL for the listed files: everything before the last '/', so
                            // "a/b/files.json" gives "a/b". A url with no '/' makes lastIndexOf
                            // return -1, and substring then throws outside the try.
                            String file_base_path = url.substring(0, url.lastIndexOf('/'));

                            model_data.mName = null;
                            model_data.mStartPageUrl = url;
                            model_data.mId = null;
                            try
                            {
                                // files.json, then the files it lists
                                FiabciUtility.downloadFile(url, next_path, new FiabciUtility.JsonData("files.json", null, null));
                                FiabciUtility.downloadList(file_base_path, next_path + File.separatorChar);
                                // The callback runs before the database insert, so code in the
                                // callback may not yet find the row.
                                cb.onDownloadWebAppFinished(model_data);

                                DataBaseManager.getInstance(mContext).insertItem(model_data.mName, model_data.mStartPageUrl, model_data.mStartPageUrl);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "", e);
                            }
                            
                            mDownloading.remove(url);

                        }

                    });

                    thread.start();

                }
                else
                {
                    // Any other URL downloads nothing: the callback and the database both get the
                    // URL as its own start page and id.
                    Thread thread = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            WebAppModel model_data = new WebAppModel();
                            model_data.mName = null;
                            model_data.mStartPageUrl = url;
                            model_data.mId = null;
                            cb.onDownloadWebAppFinished(model_data);

                            DataBaseManager.getInstance(mContext).insertItem(model_data.mName, model_data.mStartPageUrl, model_data.mStartPageUrl);
                            
                            mDownloading.remove(url);
                        }

                    });
                    thread.start();
                }
            }
            else
            {
                Toast.makeText(mContext, "Please open Internet Connection.", Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(mContext, "The App had been downloaded.", Toast.LENGTH_LONG).show();
        }

        return model_data;
    }

    /**
     * Progress goes through cb inside FiabciUtility. This overload does not call isExistUrl before
     * starting, so a URL can be fetched again while in flight or after it is stored; the
     * "downloaded" Toast appears only for a null url. The row is inserted whatever the update
     * calls did, and a URL that ends in neither suffix is only recorded.
     */
    public static WebAppModel addWebApp(final String url, final String downloadPath, final IDownloadProgressCB cb)
    {
        final WebAppModel model_data = new WebAppModel();

        Log.d(TAG, "result:" + url + " result:" + isExistUrl(url));
        if (url != null)
        { // Check network status here
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable())
            {
                mDownloading.add(url);
                model_data.mStartPageUrl = url;
                model_data.mName = null;
                model_data.mId = null;
                Thread thread = new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (url.endsWith(".zip"))
                        {
                            FiabciUtility.updateWebAppByZip(url, downloadPath, cb);
                        }
                        else if (url.endsWith(".json"))
                        {
                            // The base path for the listed files is cut at the last '/', as in the
                            // other addWebApp.
                            FiabciUtility.updateFiles(url, downloadPath, url.substring(0, url.lastIndexOf('/')), cb);
                        }
                        DataBaseManager.getInstance(mContext).insertItem(model_data.mName, model_data.mStartPageUrl, model_data.mStartPageUrl);

                        mDownloading.remove(url);
                    }

                });
                thread.start();
            }
            else
            {
                Toast.makeText(mContext, "Please open Internet Connection.", Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(mContext, "The App had been downloaded.", Toast.LENGTH_LONG).show();
        }

        return model_data;
    }
    
    /**
     * Removes the row whose key is the URL. No downloaded or unzipped files are removed here.
     */
    public static boolean deleteWebApp(final String url)
    {
        boolean result = false;
        
        if (url != null)
        {
            result = DataBaseManager.getInstance(mContext).deleteItem(url);
        }
        
        return result;
    }

    /**
     * Logs the folder's entry names for debugging. folder must be an existing, readable directory:
     * File.list returns null otherwise, and the loop then throws.
     */
    public static void listFolderContent(File folder)
    {
        String[] files = folder.list();
        Log.d(TAG, "==>listFolderContent: " + folder.getAbsolutePath());
        for (String file : files)
        {
            Log.d(TAG, file + ", " + file.length());
        }
        Log.d(TAG, "<==listFolderContent ***********");
    }



    /**
     * Builds the icon address by appending "/favicon.ico", so a url ending in '/' gives a double
     * slash. Blocks until the fetch ends and returns the saved PNG path, or null when url is null
     * or nothing could be saved.
     */
    public static String getFavIcon(String url)
    {
        String file_path = null;

        if (url != null)
        {
            String icon_link = url + "/favicon.ico";
            synchronized (mDownloadLock)
            {
                file_path = getFilePathFromURL(icon_link);
            }
        }
        return file_path;
    }

    /**
     * Callers must hold mDownloadLock, because the result travels through the shared mFilePath.
     * The calling thread is blocked for the whole network fetch. A null or empty src returns null
     * at once, without starting a thread.
     */
    private static String getFilePathFromURL(final String src)
    {
        mFilePath = null;
        Log.d(TAG, "==>getFilePathFromURL");

        if (src != null && src.length() > 0)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        URL url = new URL(src);
                        Log.d(TAG, "icon url: " + src);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.getDoInput();
                        connection.connect();

                        InputStream input_stream = connection.getInputStream();

                        // The whole body is buffered in memory so BitmapFactory can decode it in
                        // one call. decodeByteArray returns null for bytes that are not an image,
                        // and then no file is written and mFilePath stays null.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] b = new byte[1024];
                        int length;

                        while ((length = input_stream.read(b, 0, 1024)) != -1)
                        {
                            baos.write(b, 0, length);
                            baos.flush();
                        }
                        byte[] bytes = baos.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        input_stream.close();
                        baos.close();

                        if (bitmap != null)
                        {
                            try
                            {
                                Date date = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String pic_time = sdf.format(date);
                                // The name has one-second resolution, so two icons saved within
                                // the same second get the same name and the later one replaces the
                                // earlier.
                                String file_name = new String("pic_" + pic_time + ".png");

                                File mydir = mContext.getDir("", Context.MODE_PRIVATE);

                                File file_sub_folder = new File(mydir, "subfolder");
                                if (file_sub_folder.exists())
                                {
                                    Log.d(TAG, "folder already exists");
                                }
                                else
                                {
                                    Log.d(TAG, "folder not exists, create it!");
                                    // mkdirs also creates missing parents, unlike the single-level
                                    // mkdir used elsewhere.
                                    file_sub_folder.mkdirs();
                                }

                                File file_in_sub_folder = new File(file_sub_folder, file_name);
                                Log.d(TAG, "check: " + file_in_sub_folder);
                                FileOutputStream fos = new FileOutputStream(file_in_sub_folder);

                                if (file_in_sub_folder != null)
                                {
                                    File file = new File(file_in_sub_folder.getAbsolutePath());
                                    if (file.exists())
                                    {
                                        Log.d(TAG, "OK!");
                                    }
                                    Log.d(TAG, "path:" + file_in_sub_folder.getAbsolutePath());
                                    mFilePath = file_in_sub_folder.getAbsolutePath();
                                }

                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

                                fos.close();

                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "saveToInternalStorage()", e);
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        Log.e(TAG, "getFilePathFromURL", err);
                    }

                    // Placed after both catches, so any Exception still releases the blocked
                    // caller.
                    mProccessLock.open();
                }
            });

            thread.start();
            // block waits for the worker's open, and close then resets the gate. Without the
            // close, the next call's block would return at once with a stale or null mFilePath.
            mProccessLock.block();
            mProccessLock.close();
        }

        Log.d(TAG, "file path: " + mFilePath);
        Log.d(TAG, "<==getFilePathFromURL");

        return mFilePath;
    }

    /**
     * copies all the files in src folder into dest, recursively
     * 
     * @param src
     *            holds the folder that is to be imported
     * @param dest
     *            holds the folder directory to be stored with the files after transfer
     * @throws IOException
     */
    public static void copyFolder(File src, File dest) throws IOException
    {
        // A directory is recreated in dest with single-level mkdir, which is enough because each
        // parent is made before its children are visited. A file is copied byte for byte,
        // overwriting any file already at dest. A src that does not exist is not a directory, so
        // FileInputStream throws FileNotFoundException.
        if (src.isDirectory())
        {
            // if directory not exists, create it
            if (!dest.exists())
            {
                dest.mkdir();
            }
            // list all the directory contents
            String files[] = src.list();
            for (String file : files)
            {
                // construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                // recursive copy
                copyFolder(srcFile, destFile);
            }
        }
        else
        {
            // if file, then copy it
            // Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length;
            // copy the file content in bytes
            while ((length = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }

    /**
     * Downloads src into the app's private folder and returns the path of the archive, or null
     * when an exception occurs. Callers must hold mDownloadLock. The outcome is also posted to
     * mDownloadHandler. A size mismatch only posts DOWNLOAD_FAIL: the file and its path are still
     * returned.
     */
    private static String getZipFilePathFromURL(final String src)
    {
        mFilePath = null;
        Log.d(TAG, "==>getZipFilePathFromURL");

        if (src != null && src.length() > 0)
        {
            Thread thread = new Thread(new Runnable()
            {
                // The message is taken from the handler's pool when the Runnable is built, on the
                // calling thread, and is sent exactly once: either after the size check or from
                // the catch.
                private Message message = mDownloadHandler.obtainMessage();

                @Override
                public void run()
                {
                    File sdcard_root;

                    try
                    {
                        URL url = new URL(src);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        connection.setDoInput(true);
                        connection.connect();

                        sdcard_root = Environment.getExternalStorageDirectory();
                        Log.d(TAG, "sdcard path: " + sdcard_root);
                        File internal_folder = mContext.getDir("", Context.MODE_PRIVATE);
                        
                        File destDir = new File(internal_folder.getAbsolutePath() + File.separatorChar);
                        if (destDir.exists() == false)
                        {
                            destDir.mkdir();
                        }
                        // One zip file per URL, so two apps downloaded one after the other do not
                        // share a file while the first is unzipped.
                        File file = new File(destDir.getAbsolutePath(), "www" + src.hashCode() + ".zip");
                        // The path is published before any bytes are written, so the catch can
                        // delete a partly written file. String.hashCode can be negative, which
                        // gives names such as "www-12345.zip".
                        mFilePath = file.getAbsolutePath();
                        FileOutputStream file_output_stream = new FileOutputStream(file);

                        InputStream input_stream = connection.getInputStream();

                        // getContentLength returns -1 when the server sends no length. The count
                        // then never matches, so DOWNLOAD_FAIL is posted even for a full file.
                        // Example: 2048 bytes read against a header of 2048 posts
                        // DOWNLOAD_COMPLETE.
                        int totalSize = connection.getContentLength();
                        Log.d("Test", "File size: " + totalSize);

                        int downloadedSize = 0;

                        byte[] buffer = new byte[1024];
                        int buffer_length = 0;

                        while ((buffer_length = input_stream.read(buffer)) > 0)
                        {
                            file_output_stream.write(buffer, 0, buffer_length);
                            downloadedSize += buffer_length;
                        }

                        input_stream.close();
                        file_output_stream.close();
                        
                        // If download complete, then send message
                        if (downloadedSize == connection.getContentLength())
                        {
                            message.what = DOWNLOAD_COMPLETE;
                        }
                        else
                        {
                            message.what = DOWNLOAD_FAIL;
                        }
                        
                        mDownloadHandler.sendMessage(message);
                    }
                    catch (Exception e)
                    {
                        message.what = DOWNLOAD_FAIL;
                        e.printStackTrace();
                        // A download that broke off hands on no file, and its part is removed
                        if (mFilePath != null)
                        {
                            new File(mFilePath).delete();
                        }
                        mFilePath = null;
                        mDownloadHandler.sendMessage(message);
                    }
                    // Opened after the catch, so the blocked caller is released on success and on
                    // any Exception.
                    mProccessLock.open();
                }
            });
            
            thread.start();
            mProccessLock.block();
            mProccessLock.close();
        }

        Log.d(TAG, "file path: " + mFilePath);
        Log.d(TAG, "<==getZipFilePathFromURL");
        return mFilePath;
    }

    /**
     * When the folder is deleted then all its contents too should be deleted, this does just that recursively
     * 
     * @param folder
     *            holds the folder
     */
    public static void deleteFile(File folder)
    {
        File[] files = folder.listFiles();
        if (files != null)// null when folder is not a directory or cannot be read
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    deleteFile(f);
                }
                else
                {
                    f.delete();
                }
            }
        }
        // where all files in it are deleted
        folder.delete();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads WebAppManager.
     * handleMessage runs there, so its Toasts need that thread to have a Looper, such as the main
     * thread.
     */
    private static Handler mDownloadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DOWNLOAD_COMPLETE:
                {
                    mDownloadComplete = true;
                    Toast.makeText(mContext, "Download Completed.", Toast.LENGTH_LONG).show();
                }
                    break;
                case DOWNLOAD_FAIL:
                {
                    mDownloadComplete = false;
                    Log.d(TAG, "Download failed");
                    Toast.makeText(mContext, "Download Failed.", Toast.LENGTH_LONG).show();
                }
                    break;
            }
        }
    };
}
