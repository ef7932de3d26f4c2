/*
 * Loads images from URLs into ImageViews on a single background thread that takes requests from a
 * stack, so the newest request is served first. displayImage tags the view with its URL and either
 * shows a bitmap from the in-memory map or pushes a task, after dropping tasks already queued for
 * that view. The thread waits on the stack's monitor, pops a task, loads the bitmap from a disc
 * file or the network, decodes it scaled toward the larger display dimension, stores it in the map
 * and, if the view's tag still matches, shows it through Activity.runOnUiThread. stopThread and
 * clearCache end the thread; addPhotoToDownload starts a thread that has not run yet.
 */
package com.taltario.fl1.lazyloader.lazyload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class LazyImageLoader {
	/**
	 * Target edge in pixels when the display size is not read.
	 */
	private static final int DEFAULT_SIZE = 600;
	
	private final Context  mContext;
	private final int progressDrawable;
	private final int      defaultDrawable;
	
	public static final String TAG = "LazyImageLoader";
	public static final String CACHE_DIR_NAME = "__imgldcache";
    
    /**
     * Static, so every instance shares one cache directory, created by whichever constructor runs
     * first.
     */
    private static File mDirMemoryCache = null;
    private static File mDirDiscCache = null;
    
    /**
     * Written under mMapMemoryCacheLock by the loader thread and clearCache; holds only non-null
     * bitmaps because the loader skips nulls.
     */
    private HashMap<String, Bitmap> mMapMemoryCache = new HashMap<String, Bitmap>();
    private HashMap<String, File> mMapDiscCache = new HashMap<String, File>();
    private boolean mEnableScale = true;
    
    /**
     * Serves only as a monitor for synchronized blocks; its open and block methods are never
     * called.
     */
    private ConditionVariable mMapMemoryCacheLock = new ConditionVariable();
    /**
     * The two- and three-argument constructors replace this with the larger display dimension; the
     * four-argument one keeps 600.
     */
    private int mRequireSize = DEFAULT_SIZE;

    PhotoDownloadController mPhotoDownloadController = new PhotoDownloadController();
    PhotosLoaderThread mPhotoLoaderThread = new PhotosLoaderThread();

    
    public LazyImageLoader(Context context, int defaultDrawable) {
    	this(context, -1, defaultDrawable);
    }
	
    public LazyImageLoader(Context context, int progressDrawable, int defaultDrawable){
		// Below normal priority, so decoding yields to the UI thread.
		mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    	this.mContext = context;
    	this.progressDrawable = progressDrawable;
    	// Requires an Activity context here: getDisplayDimension casts it, so another non-null
    	// Context throws ClassCastException.
    	this.mRequireSize = getDisplayDimension(mContext);
        this.defaultDrawable = defaultDrawable;
        
        if(mDirMemoryCache == null)
        	mDirMemoryCache = Utils.createCacheDir(context, CACHE_DIR_NAME);
    }
    
    /**
     * Skips getDisplayDimension, so any Context works and mRequireSize stays 600; enableScale
     * false turns off all resizing in decodeFile.
     */
    public LazyImageLoader(Context context, int progressDrawable, int defaultDrawable, boolean enableScale){
		mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    	this.mContext = context;
    	this.progressDrawable = progressDrawable;
        this.defaultDrawable = defaultDrawable;
        this.mEnableScale = enableScale;
        
        if(mDirMemoryCache == null)
        	mDirMemoryCache = Utils.createCacheDir(context, CACHE_DIR_NAME);
    }
    
    private int getDisplayDimension(Context context) {
    	Log.d(TAG, "==>getDisplayDimension");
    	int result = DEFAULT_SIZE;
    	if(context != null) { 
    		Activity activity = (Activity)context;
			Display display = activity.getWindowManager().getDefaultDisplay();
			int nWidth = display.getWidth();
			int nHeight = display.getHeight();
			// The larger side, so rotation does not matter: a 720x1280 display gives 1280.
			result = Math.max(nWidth, nHeight);
			Log.d(TAG, "<==getDisplayDimension:"+ result + ":" + nWidth + "/" + nHeight);
    	}

		return result;
    }
    
    public void displayImage(String url, ImageView imageView, SimpleImageLoadingListener listener)
    {
    	Bitmap bmp = mMapMemoryCache.get(url);
    	// Tagging before the lookup makes this URL current; the loader shows a result only if the
    	// tag still equals its URL.
    	imageView.setTag(url);

    	if(bmp != null && !bmp.isRecycled()){
            // onLoadingStarted fires in both branches; onLoadingComplete comes synchronously on a
            // hit, and from the loader thread on a miss.
            listener.onLoadingStarted();
    		imageView.setImageBitmap(bmp);
    		listener.onLoadingComplete(bmp);
    	} else {
            listener.onLoadingStarted();
        	addPhotoToDownload(url, imageView, listener);
    	}
    }
    
    public void displayImage(String url, ImageView imageView)
    {
    	Bitmap bmp = mMapMemoryCache.get(url);
    	imageView.setTag(url);

    	if(bmp != null && !bmp.isRecycled()){
    		imageView.setImageBitmap(bmp);
    	} else {
        	addPhotoToDownload(url, imageView);
    	}
    }
	
    private void addPhotoToDownload(String url, ImageView imageView, SimpleImageLoadingListener listener)
    {
    	//remove the same task in Queue
    	mPhotoDownloadController.removeSameTask(imageView);
    	
    	//create task
    	PhotoToLoadTask photo_task = new PhotoToLoadTask(url, imageView, listener);
    	
    	//add to Photos' download
    	synchronized (mPhotoDownloadController.mPhotosToLoadStack)
    	{
    		// Pushing onto a stack makes loading last-in first-out: the view requested most
    		// recently is fetched next.
    		mPhotoDownloadController.mPhotosToLoadStack.push(photo_task);
    		mPhotoDownloadController.mPhotosToLoadStack.notifyAll();
    	}

    	//start Thread for loading
    	if(mPhotoLoaderThread.getState() == Thread.State.NEW)
    		mPhotoLoaderThread.start();
    }

    /**
     * Same queueing without a listener; the result reaches the view only through BitmapDisplayer.
     */
    private void addPhotoToDownload(String url, ImageView imageView)
    {
    	//remove the same task in Queue
    	mPhotoDownloadController.removeSameTask(imageView);
    	
    	//create task
    	PhotoToLoadTask photo_task = new PhotoToLoadTask(url, imageView);
    	
    	//add to Photos' download
    	synchronized (mPhotoDownloadController.mPhotosToLoadStack)
    	{
    		mPhotoDownloadController.mPhotosToLoadStack.push(photo_task);
    		mPhotoDownloadController.mPhotosToLoadStack.notifyAll();
    	}

    	//start Thread for loading
    	if(mPhotoLoaderThread.getState() == Thread.State.NEW)
    		mPhotoLoaderThread.start();
    }
    
	private Bitmap getBitmap(String url) {
		//from file cache
		String filename = String.valueOf(url.hashCode());
		File file = new File(mDirMemoryCache, filename);
		Bitmap bmp = decodeFile(file);
		if(bmp != null)
			return bmp;

		//load images from web
		try{
			// This setting is static in HttpURLConnection and applies to every connection in the
			// process.
			HttpURLConnection.setFollowRedirects(true);
			
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(file);
			try {
				Utils.copyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
			bmp = decodeFile(file);
		}catch(Exception ex){
			ex.printStackTrace();
			// Any network or write failure yields null, which the loader passes on to show the
			// default drawable.
			return null;
		}
		
		return bmp;
	}
	
    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File file)
    {
    	Bitmap bitmap = null;
    	try{
    		//decode image size
    		BitmapFactory.Options option_detect = new BitmapFactory.Options();
    		option_detect.inJustDecodeBounds = true;
    		FileInputStream stream = new FileInputStream(file);
    		BitmapFactory.decodeStream(stream, null, option_detect);
    		stream.close();
    		
    		//find the scale value
            int tmp_width = option_detect.outWidth;
            int tmp_height = option_detect.outHeight;
            int scale = 1;
            
            Log.d(TAG, "flag: " + mEnableScale);

            if(mEnableScale){
	            while(true)
	            {
	             // Halves while both sides stay at least mRequireSize; with 1280 and a 4000x3000
	             // image: 2000x1500 (scale 2), then 1000 < 1280 stops, so it decodes at scale 2.
	             if((tmp_width/2<mRequireSize) || (tmp_height/2 < mRequireSize))
	              break;
	             
	             tmp_width /= 2;
	             tmp_height /= 2;
	             // inSampleSize is used as a power of two, so each halving doubles it.
	             scale *= 2;
	            }
	            
	            //decode with inSampleSize
	            BitmapFactory.Options option_decode = new BitmapFactory.Options();
	            option_decode.inSampleSize = scale;
	            stream = new FileInputStream(file);
	            bitmap = BitmapFactory.decodeStream(stream, null, option_decode);
	            stream.close();
	            
	            // Only images already below twice the target reach this; the ratio is in percent,
	            // e.g. 1000x800 with 1280 gives min(128, 160) = 128, so it is rescaled to
	            // 1280x1024, upscaling small images.
	            if(scale == 1)
	            {
		            //scale the bitmap so that it fits the required size
		            int base_scale_ratio = Math.min((mRequireSize * 100 )/tmp_width, (mRequireSize * 100)/tmp_height );
		            if(null != bitmap)
		            	bitmap = Bitmap.createScaledBitmap(bitmap, tmp_width * base_scale_ratio/100, tmp_height * base_scale_ratio/100, true);
	            }
            } else {
	            // With scaling off, scale stays 1 and the image decodes at full size.
	            BitmapFactory.Options option_decode = new BitmapFactory.Options();
	            option_decode.inSampleSize = scale;
	            stream = new FileInputStream(file);
	            bitmap = BitmapFactory.decodeStream(stream, null, option_decode);
	            stream.close();
            }
            
            return bitmap;
            
    	}catch(IOException ex){}
    	
    	return bitmap;
    }
	
    public void stopThread()
    {
    	// The interrupt wakes a thread blocked in wait via InterruptedException; the flag stops it
    	// at its next check if it is busy downloading.
    	mPhotoLoaderThread.interrupt();
    	mPhotoLoaderThread.setEnableLoading(false);
    }
    
	/**
	 * Stops the loader, recycles every cached bitmap, empties the memory map and deletes the files
	 * in the cache directory. A new loader thread takes the next request.
	 */
	public void clearCache() {
		Log.d(TAG, "==>clearCache");
    	// Stop Thread
    	stopThread();

    	//==>clean memory cache
        synchronized (mMapMemoryCacheLock) {
        	if(mMapMemoryCache != null)
        	{
	        	Iterator<String> it = mMapMemoryCache.keySet().iterator();
	        	while(it.hasNext())
	        	{
	        		String key = it.next();
	        		Bitmap temp_bmp =mMapMemoryCache.get(key);
	        		// No null check is needed since the loader stores only non-null bitmaps;
	        		// recycled bitmaps are then treated as misses by displayImage.
	        		if(!temp_bmp.isRecycled())
	        			temp_bmp.recycle();

	        		temp_bmp = null;
	        	}
        	}

        	if(mMapMemoryCache != null)
        	{
        		mMapMemoryCache.clear();
        		mMapMemoryCache = new HashMap<String, Bitmap>();
        	}
		}
		// A finished Thread cannot be restarted, so a fresh one takes over the same stack and is
		// started by the next addPhotoToDownload.
		mPhotoLoaderThread = new PhotosLoaderThread();
		mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		
		//==>clean disk cache
		File[] list_files = mDirMemoryCache.listFiles();
		// Deletes only the direct files of the cache directory.
		for(File file : list_files)
			file.delete();
		
		Log.d(TAG, "<==clearCache");
	}

	class PhotoDownloadController {
		/**
		 * The stack's own monitor guards every push, pop and removal, and is the object the loader
		 * waits on and addPhotoToDownload notifies.
		 */
		private Stack<PhotoToLoadTask> mPhotosToLoadStack;
		
		PhotoDownloadController(){
			mPhotosToLoadStack = new Stack<PhotoToLoadTask>();
		}
		
		public void removeSameTask(ImageView image)
		{
	      synchronized (mPhotosToLoadStack)
	      {
	        for(int j = 0; j < mPhotosToLoadStack.size(); j++)
	        {
	         // Removing at j shifts the next element down to j before j advances.
	         if(mPhotosToLoadStack.get(j).mImageView == image)
	         {
	          mPhotosToLoadStack.remove(j);
	         }
	        }
	      }
	    }
	}
	
	private class PhotoToLoadTask
	{
		public String mUrl;
		public ImageView mImageView;
		public SimpleImageLoadingListener mListener = null;
		
		public PhotoToLoadTask(String url, ImageView imageView){
			this.mUrl = url; 
			this.mImageView = imageView;
		}
		
		public PhotoToLoadTask(String url, ImageView imageView, SimpleImageLoadingListener listener){
			this.mUrl = url; 
			this.mImageView = imageView;
			this.mListener = listener;
		}
	}
	
	class PhotosLoaderThread extends Thread {  
        private volatile boolean mStopDownload = false;
		
        public void setEnableLoading(boolean isEnable)
        {
        	// Inverted: passing false requests a stop, which the loop checks before waiting, after
        	// popping and after loading.
        	mStopDownload = !isEnable;
        }
        
        @Override  
        public void run() {  
            try {  
	           	 while(true){ 
	           		if(Thread.interrupted())
	           			break;

	           		if(mStopDownload)
	           			break;
	           		
	                 //loader all pictures or wait
	                 if(mPhotoDownloadController.mPhotosToLoadStack.size() == 0)
	                 {
	                  // Waits only when the stack is still empty under the lock, and notifyAll in
	                  // addPhotoToDownload wakes it. The size check below guards against waking with
	                  // nothing to pop.
	                  synchronized(mPhotoDownloadController.mPhotosToLoadStack)
	                  {
		                   if(mPhotoDownloadController.mPhotosToLoadStack.size() == 0)
		                    mPhotoDownloadController.mPhotosToLoadStack.wait();
	                  }
	                 }
	                 
	                 //download; a stopped thread leaves the stack to the one clearCache starts
	                 if(!mStopDownload && mPhotoDownloadController.mPhotosToLoadStack.size() > 0)
	                 {
	                  PhotoToLoadTask photoToLoad;
	                  synchronized (mPhotoDownloadController.mPhotosToLoadStack)
	                  {
	                   photoToLoad = mPhotoDownloadController.mPhotosToLoadStack.pop();
	                  }
	                  
	           		//stop download
	           		if(mStopDownload)
	           			break;
	                  
	                  // Runs outside any lock, so new requests can be pushed during a slow
	                  // download.
	                  Bitmap bmp = getBitmap(photoToLoad.mUrl);
	                  if(bmp != null)
	                  {
	                   synchronized (mMapMemoryCacheLock) 
	                   {
	                    if(mMapMemoryCache != null)
	                     mMapMemoryCache.put(photoToLoad.mUrl, bmp);
	                   }

	           		   //stop download
	           		   if(mStopDownload)
	           		   {
	           			   // On a stop mid-load the bitmap was already put in the map, so it is
	           			   // recycled; displayImage then treats that entry as a miss.
	           			   if(!bmp.isRecycled())
	           			   {
	           				   Log.d(TAG, "recycle bitmap!!");
	           				   bmp.recycle();
	           			   }
	           			   break;
	           		   }
	                  }
	           		
	           		// The cast assumes the tag is the String set by displayImage; the view's
	           		// Context must be an Activity to reach the UI thread. A null bitmap shows
	           		// defaultDrawable.
	           		if(((String)photoToLoad.mImageView.getTag()).equals(photoToLoad.mUrl)){    
	           			BitmapDisplayer bitmap_displayer = new BitmapDisplayer(bmp, photoToLoad.mImageView);    
		                 Activity activity = (Activity)photoToLoad.mImageView.getContext();    
		                 activity.runOnUiThread(bitmap_displayer);  
	           		} 
	           		
	           		if(photoToLoad.mListener != null){
	           			// Called on the loader thread, with null on failure, and even when the
	           			// view has moved on to another URL.
	           			photoToLoad.mListener.onLoadingComplete(bmp);
	           		}
	                 }  
	           	 }
            } catch (InterruptedException e) {
                //allow thread to exit  
            }
        }  
    }

	/**
	 * Runs on the UI thread via runOnUiThread.
	 */
	private class BitmapDisplayer implements Runnable {  
        Bitmap bitmap = null;  
        ImageView imageView = null;  
      
        public BitmapDisplayer (Bitmap bmp, ImageView img) {  
            bitmap = bmp;  
            imageView = img;  
        }  
      
        public void run() {  
            if (bitmap != null) {  
                imageView.setImageBitmap(bitmap);  
            } else {  
                imageView.setImageResource(defaultDrawable);  
            }  
        }  
    }
}
