/*
 * Loads images by URL on one background worker thread per loader, and hands each result to the
 * caller's callback on that worker thread. obtainData pushes a task onto a shared stack, dropping
 * queued tasks for the same URL, and wakes the worker. The worker pops the newest task first,
 * skips cancelled ones, and looks for the image in three places in order: the CacheManager memory
 * cache, then the disc cache file (decoded with downsampling), then a download written into that
 * same file. getInstance shares one loader across the process. deleteInstance clears that shared
 * instance, empties the memory cache and stops the worker.
 */
package com.taltario.fl1.lazyloader.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.taltario.fl1.lazyloader.cache.CacheManager;
import com.taltario.fl1.lazyloader.lazyload.interfaces.ILoadDataCB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

public class LazyLoader 
{
    private static final String TAG = "LazyLoader";
    /**
     * Target side length in pixels that decodeFile scales images toward.
     */
    private static final int DEFAULT_SIZE = 600;

    private static LazyLoader mInstance = null;
    /**
     * Serves as both the task queue and the lock for every push, pop, wait and notify. Being a
     * stack, the most recent request is served first.
     */
    private Stack<LazyLoadTask> mLazyLoadStack = new Stack<LazyLoadTask>();
    private LazyLoadThread mLazyLoadThread = new LazyLoadThread();
    private Context mContext = null;
    /**
     * Each LazyLoader keeps the CacheManager it was built with, so deleteInstance on one loader
     * leaves the others working.
     */
    private CacheManager mCacheManager = null;
    private static Object mInstanceLock = new Object();
    /**
     * When false, decodeFile decodes at full size with no sampling or resizing.
     */
    private boolean mEnableScale = true;
    private int mRequireSize = DEFAULT_SIZE;

    public LazyLoader(Context context)
    {
        // Keeps the context only so that deleteInstance can clear it later.
        mContext = context;
        mCacheManager = CacheManager.getInstance(mContext);
        // Replaces the thread created by the field initializer, so only this one is ever started.
        // Each LazyLoader, including one built directly rather than through getInstance, runs its
        // own worker.
        mLazyLoadThread = new LazyLoadThread();
        mLazyLoadThread.start();
    }
    
    /**
     * The context is used only by the first call; later calls return the existing loader and
     * ignore the context they pass.
     */
    public static LazyLoader getInstance(Context context)
    {
        synchronized (mInstanceLock) 
        {
            if (mInstance == null) 
            {
                mInstance = new LazyLoader(context);
            }
        }
        return mInstance;
    }
    
    /**
     * The worker reads the stop flag between tasks, and the interrupt wakes it when it waits for
     * one, so it ends either way.
     */
    public void deleteInstance()
    {
        Log.d(TAG, "==>deleteInstance");
        
        synchronized (mInstanceLock) 
        {
            if (mInstance != null) 
            {
                mInstance = null;
            }
                
            if (mContext != null) 
            {
                mContext = null;
            }
            
            if (mCacheManager != null) 
            {
                mCacheManager.clearMemoryCache();
                CacheManager.deleteInstance();
                mCacheManager = null;
            }
        }
        
        if (mLazyLoadThread != null)
        {
            mLazyLoadThread.setEnableLoading(false);
            mLazyLoadThread.interrupt();
        }
        
        Log.d(TAG, "<==deleteInstance");
    }
    
    /**
     * Returns the task so the caller can cancel it later. The callback runs on the worker thread,
     * so any UI work inside it must be posted to the main thread.
     */
    public LazyLoadTask obtainData(String imgUrl, ILoadDataCB callback)
    {
        Log.d(TAG, "==>obtainData");

        LazyLoadTask task = new LazyLoadTask(imgUrl, callback);
        
        // Removing, pushing and notifying under one lock means the worker never sees a
        // half-updated stack. notifyAll wakes the worker if it is blocked in wait().
        synchronized (mLazyLoadStack) 
        {
            removeSameTask(imgUrl);
            mLazyLoadStack.push(task);
            mLazyLoadStack.notifyAll();
        }
        
        Log.d(TAG, "<==obtainData:"+task);
        return task;
    }
    
    /**
     * The listener must not be null, because onLoadingStarted is called on it here, on the
     * caller's thread, before the task is queued.
     */
    public LazyLoadTask obtainData(String imgUrl, ILoadDataCB callback, SimpleImageLoadingListener listener)
    {
        Log.d(TAG, "==>obtainData");

        LazyLoadTask task = new LazyLoadTask(imgUrl, callback, listener);
        
        listener.onLoadingStarted();
        
        synchronized (mLazyLoadStack)
        {
            removeSameTask(imgUrl);
            mLazyLoadStack.push(task);
            mLazyLoadStack.notifyAll();
        }
        
        Log.d(TAG, "<==obtainData:"+task);
        return task;
    }
    
    /**
     * Callers must already hold the mLazyLoadStack lock. TextUtils.equals treats two null URLs as
     * equal.
     */
    private void removeSameTask(String imgUrl)
    {
        for (int i=0; i<mLazyLoadStack.size(); i++)
        {
            if (TextUtils.equals(mLazyLoadStack.get(i).mUrl, imgUrl))
                mLazyLoadStack.remove(i);
        }
    }

    private class LazyLoadThread extends Thread 
    {
        /**
         * Volatile, so a stop requested from another thread by deleteInstance is seen by the loop.
         */
        private volatile boolean mStopDownload = false;

        public void setEnableLoading(boolean enable)
        {
            mStopDownload = !enable;
        }
        
        @Override
        public void run() 
        {
            try 
            {
                while (!Thread.interrupted() && !mStopDownload)
                {
                    // Size is read again under the lock before waiting, so a push between the two
                    // checks is not missed; the check after wait() covers waking with nothing to pop.
                    if (mLazyLoadStack.size() == 0) 
                    {
                        synchronized (mLazyLoadStack) 
                        {
                            if (mLazyLoadStack.size() == 0)
                                mLazyLoadStack.wait();
                        }
                    }
                    
                    if (mLazyLoadStack.size() > 0) 
                    {
                        LazyLoadTask load_task;
                        
                        synchronized (mLazyLoadStack) 
                        {
                            // Pop takes the most recently pushed task, so a burst of requests is
                            // served newest first.
                            load_task = mLazyLoadStack.pop();
                        }
                        
                        if (load_task != null && load_task.isCanceled())
                        {
                            Log.d(TAG, "canceled:"+load_task);
                            continue;
                        }
                        
                        // A callback that throws ends only its own task, not the worker.
                        try
                        {
                            Object obj = mCacheManager.getFromMemory(load_task.mUrl);
                            // On a memory hit the cached object goes straight to the callback,
                            // with no disc or network access.
                            if (obj != null)
                            {
                                load_task.mILoadDataCB.onLoadDataCB(load_task.mUrl, obj);
                            }
                            else
                            {
                                Bitmap bitmap = getBitmap(load_task);
                                if (bitmap != null)
                                {
                                    // The callback fires only if putIntoMemory returns true;
                                    // otherwise the decoded bitmap is dropped and the callback is
                                    // never called.
                                    if (mCacheManager.putIntoMemory(load_task.mUrl, bitmap))
                                    {
                                        load_task.mILoadDataCB.onLoadDataCB(load_task.mUrl, bitmap);
                                    }
                                }
                            }
                            
                            // The listener gets onLoadingComplete(null) whenever loading was not
                            // stopped, even if no bitmap was produced. It never receives the
                            // bitmap itself.
                            if (mStopDownload == false)
                            {
                                if (load_task.mListener != null)
                                {
                                    load_task.mListener.onLoadingComplete(null);
                                }
                            }
                        }
                        catch (RuntimeException e)
                        {
                            Log.e(TAG, "LazyLoadThread", e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An interrupt while waiting, or an exception outside a task's work, ends the
                // loop, so this thread serves no later task.
                Log.e(TAG, "LazyLoadThread", e);
            }
        }
    }
    
    /**
     * Halves while both halved sides stay at least mRequireSize; inSampleSize doubles with each
     * halving. Example with 600: 2400x2400 halves to 1200, then 600, giving scale 4.
     */
    private Bitmap decodeFile(File bitmap_file)
    {
        Bitmap bitmap = null;
        
        try 
        {
            BitmapFactory.Options option_detect = new BitmapFactory.Options();
            int scale = 1, tmp_width = 0, tmp_height = 0;
            // The bounds-only pass reads the width and height without allocating pixels, which is
            // why the file is opened a second time for the real decode.
            option_detect.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(bitmap_file);
            BitmapFactory.decodeStream(stream, null, option_detect);
            stream.close();
            tmp_width = option_detect.outWidth;
            tmp_height = option_detect.outHeight;
                        
            if (mEnableScale)
            {
                while (true) 
                {
                    if ((tmp_width / 2) >= mRequireSize && (tmp_height / 2) >= mRequireSize) 
                    {
                        tmp_width /= 2;
                        tmp_height /= 2;
                        scale *= 2;
                    }
                    else
                    {
                        break;
                    }
                }
                BitmapFactory.Options option_decode = new BitmapFactory.Options();
                option_decode.inSampleSize = scale;
                stream = new FileInputStream(bitmap_file);
                bitmap = BitmapFactory.decodeStream(stream, null, option_decode);
                stream.close();
        
                // With no halving, the image is resized to fit mRequireSize using an integer
                // percentage. For example, 800x1000 gives min(75, 60) = 60%, so 480x600. A small
                // 300x400 image gives min(200, 150) = 150%, so it is enlarged to 450x600.
                if (scale == 1)
                {
                    int base_scale_ratio = Math.min((mRequireSize * 100 / tmp_width), (mRequireSize * 100 / tmp_height));
                    
                    if (bitmap != null)
                        bitmap = Bitmap.createScaledBitmap(bitmap, (tmp_width * base_scale_ratio / 100), (tmp_height * base_scale_ratio / 100), true);
                }
            }
            else
            {
                // scale stays 1 here, so the file is decoded at its full size.
                BitmapFactory.Options option_decode = new BitmapFactory.Options();
                option_decode.inSampleSize = scale;
                stream = new FileInputStream(bitmap_file);
                bitmap = BitmapFactory.decodeStream(stream, null, option_decode);
                stream.close();
            }
        } 
        catch (Exception e) 
        {
            // Any failure, including a bad file or an out-of-memory error surfaced as an
            // exception, returns null. The caller then treats it the same as a miss.
            bitmap = null;
            Log.e(TAG, "decodeFile", e);
        }
        
        return bitmap;
    }
    
    private Bitmap getBitmap(LazyLoadTask task) 
    {
        Log.d(TAG, "==>getBitmap:"+task);
        
        File file = null;
        Bitmap bitmap = null;
        
        try 
        {
            // The file from the disc cache is both the copy read here and the target the download
            // writes into, keyed by the task URL.
            file = mCacheManager.getFromDisc(task.mUrl);
            
            // from disc cache
            if (file != null && file.exists()) 
            {
                bitmap = decodeFile(file);
            }
            
            // A successful decode from disc ends the lookup without touching the network.
            if (bitmap != null)
                return bitmap;
            
            // from web
            try 
            {
                URL imageUrl = new URL(task.mUrl);
                InputStream inputStream = imageUrl.openStream();
                FileOutputStream outputStream = new FileOutputStream(file);
    
                byte[] array = new byte[1024];
                int val;
                while ((val = inputStream.read(array)) != -1) 
                {
                    // Cancelling stops the copy and deletes the partial file, so it is never
                    // served from the disc cache.
                    if (task.isCanceled())
                    {
                        Log.e(TAG, "*** skip loading ***");
                        file.delete();
                        break;
                    }
                    
                    outputStream.write(array, 0, val);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                
                // The downloaded file is decoded and then registered with the disc cache, so the
                // next request for this URL is served from disc.
                bitmap = decodeFile(file);
                mCacheManager.putIntoDisc(task.mUrl, file);
            }
            catch (Exception e) 
            {
                // A network or write failure is only logged. The method then returns null unless
                // the decode above has already succeeded.
                Log.e(TAG, "getBitmap", e);
            }
        } 
        catch (Exception e) 
        {
            bitmap = null;
            Log.e(TAG, "getBitmap", e);
        }

        return bitmap;
    }
    
    /**
     * Inner class, so every task belongs to the loader that created it. Its fields are public and
     * are read directly by the worker.
     */
    public class LazyLoadTask
    {
        public String mUrl;
        public ILoadDataCB mILoadDataCB = null;
        public SimpleImageLoadingListener mListener = null;
        public boolean mIsCanceled = false;
    
        public LazyLoadTask(String url, ILoadDataCB callback)
        {
            mUrl = url;
            mILoadDataCB = callback;
        }
        
        public LazyLoadTask(String url, ILoadDataCB callback, SimpleImageLoadingListener listener)
        {
            mUrl = url;
            mILoadDataCB = callback;
            mListener = listener;
        }
        
        /**
         * The worker checks this flag before starting the task and again on each buffer of a
         * download. Cancelling has no effect once the task reaches the cache or decode steps.
         */
        public void cancel()
        {
            mIsCanceled = true;
        }
        
        public boolean isCanceled()
        {
            return mIsCanceled;
        }
    }
}
