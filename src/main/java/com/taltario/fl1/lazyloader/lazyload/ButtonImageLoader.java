/*
 * Loads images into Button backgrounds off the calling thread and drops results for buttons that
 * have since been given another image. DisplayImage posts its work to a Handler bound to the
 * constructing thread. There it records the requested key for the button and uses the memory cache
 * on a hit. On a miss it shows the stub drawable and submits a PhotosLoader to a five-thread pool.
 * The loader fetches from the file cache, over HTTP with the stored cookie, or as a MediaStore
 * micro thumbnail in local mode, caches the result in memory, then posts a BitmapDisplayer back to
 * the handler.
 */
package com.taltario.fl1.lazyloader.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Button;

import com.taltario.fl1.httpconnection.HttpConnection;
import com.taltario.fl1.lazyloader.R;
import com.taltario.fl1.lazyloader.cache.disc.FileCache;
import com.taltario.fl1.lazyloader.cache.memory.ImageMemoryCache;
import com.taltario.fl1.lazyloader.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ButtonImageLoader {
	public static final String TAG = "ButtonImageLoader";
	ImageMemoryCache memoryCache=new ImageMemoryCache();
	private Context mContext = null;
	FileCache fileCache;
	/**
	 * Holds the latest key requested for each button, and a later request overwrites it;
	 * imageViewReused compares against this. Weak keys let discarded buttons be collected.
	 */
	private Map<Button, String> imageViews=Collections.synchronizedMap(new WeakHashMap<Button, String>());
	ExecutorService executorService; 
	/**
	 * Bound to the Looper of the thread that constructs the loader, so the constructor must run on
	 * a thread with a Looper; DisplayImage bodies and BitmapDisplayer both run there.
	 */
	Handler handler=new Handler();	
	/**
	 * Fixed at construction and decides for every task whether the key is a URL or a MediaStore
	 * image id.
	 */
	private boolean mIsLocal = false;
	private String mCookie = null;
	final int stub_id = R.drawable.album_save_btn;
	
	public ButtonImageLoader(Context context, boolean isLocal) throws IOException {
		this.mContext = context;
		this.mIsLocal = isLocal;
		
		fileCache=new FileCache(context);
		executorService=Executors.newFixedThreadPool(5);
		
		// Read once; every later HTTP request in getBitmap sends this same value.
		mCookie = HttpConnection.getInstance().getCookie();
	}
	
	public void DisplayImage(final String url,final Button button){
		handler.post(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, "==>DisplayImage");
				// Registering before the cache lookup makes this the current request, so any older
				// in-flight load for the same button fails imageViewReused and is discarded.
				imageViews.put(button, url);
				Bitmap bitmap=memoryCache.get(url);
				if(bitmap!=null){
					Log.d(TAG, "GET Bitmap from cache!");
					button.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} else {
					queuePhoto(url, button);
					// The stub stays until BitmapDisplayer replaces it, or stays for good if
					// loading fails.
					button.setBackgroundResource(stub_id);
				}
				Log.d(TAG, "<==DisplayImage");
			}
		});
	}

	public void DisplayImage(final int id,final Button button){
		handler.post(new Runnable(){
			@Override
			public void run() {
				// The id becomes its decimal string, which PhotosLoader parses back in local mode;
				// DisplayImage(5, b) and DisplayImage("5", b) therefore share the cache entry "5".
				imageViews.put(button, String.valueOf(id));
				Bitmap bitmap=memoryCache.get(String.valueOf(id));
				if(bitmap!=null){
					button.setBackgroundDrawable(new BitmapDrawable(bitmap));
				} else {
					queuePhoto(String.valueOf(id), button);
					button.setBackgroundResource(stub_id);
				}
			}
		});
	}
	
	private void queuePhoto(String url, Button imageView)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		executorService.submit(new PhotosLoader(p));
	}
	
	private Bitmap getBitmap(String url) 
	{
		// Checks the file cache first; on a miss the response is written into this same file and
		// then decoded, so the next call finds it on disc. Any failure returns null, and an
		// OutOfMemoryError also empties the memory cache.
		File f=fileCache.getFile(url);
		
		//from file cache
		Bitmap b = decodeFile(f);
		if(b!=null)
			return b;
		
		//from web
		if (b == null) {
			try {
				Bitmap bitmap=null;
				URL imageUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setRequestProperty("Cookie", mCookie);
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.copyStream(is, os);
				} finally {
					os.close();
					is.close();
				}
				conn.disconnect();
				bitmap = decodeFile(f);
				return bitmap;
			} catch (Throwable ex){
				Log.e(TAG, "getBitmap", ex);
				if(ex instanceof OutOfMemoryError)
					memoryCache.clear();
				return null;
			}
		}
		return null;
	}
	
	private Bitmap getBitmapForLocal(int id) {
		Bitmap bitmap=null;
		try {
			// The url string is parsed into this id by PhotosLoader; failures return null and an
			// OutOfMemoryError empties the memory cache.
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		} catch (Throwable ex){
			ex.printStackTrace();
			if(ex instanceof OutOfMemoryError)
				memoryCache.clear();
			return null;
		}
		return bitmap;
	}
	
	//decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f){
		try {
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1,null,o);
			stream1.close();
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            int width_tmp=o.outWidth;
			int height_tmp=o.outHeight;
            int scale=1;
            // Halves until either side would drop below 70; for a 500x300 image: 250x150 (scale
            // 2), 125x75 (scale 4), then 62 < 70 stops, so it decodes at scale 4, about 125x75. A
            // missing file returns null silently.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
            
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	boolean imageViewReused(PhotoToLoad photoToLoad){
		String tag=imageViews.get(photoToLoad.imageView);
		// A null tag means the button was never registered or its weak entry is gone; both count
		// as reused.
		if(tag==null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	//Task for the queue
	private class PhotoToLoad
	{
		public String url;
		public Button imageView;
		public PhotoToLoad(String u, Button i){
			url=u; 
			imageView=i;
		}
	}
	
	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad=null;
		PhotosLoader(PhotoToLoad photoToLoad){
			this.photoToLoad=photoToLoad;
		}

		@Override
		public void run() {
			try {
				if(!mIsLocal){
					// Checked before loading to skip stale work, and again after caching so a
					// bitmap loaded for a reassigned button is kept in cache but not shown.
					if(imageViewReused(photoToLoad)){
						return;
					}
					
					Bitmap bmp=getBitmap(photoToLoad.url);
					memoryCache.put(photoToLoad.url, bmp);
					if(imageViewReused(photoToLoad))
						return;
					BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
					handler.post(bd);
				} else if(mIsLocal){
					if(imageViewReused(photoToLoad)){
						return;
					}
					
					// In local mode the key string must be a decimal id; otherwise parseInt throws
					// and the catch below logs it.
					Bitmap bmp=getBitmapForLocal(Integer.parseInt(photoToLoad.url));
					memoryCache.put(String.valueOf(photoToLoad.url), bmp);
					if(imageViewReused(photoToLoad))
						return;
					BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
					handler.post(bd);
				} else {
					Log.e(TAG, "PhotosLoader ERROR");
				}
			} catch(Exception err) {
				Log.e(TAG, "", err);
			}
		}
	}

	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
		/**
		 * Runs on the handler thread and checks again, since the button may have been reassigned
		 * between the post and this run; a null bitmap puts the stub back.
		 */
		public void run(){
			if(imageViewReused(photoToLoad))
				return;
			if(bitmap!=null)
				photoToLoad.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			else
				photoToLoad.imageView.setBackgroundResource(stub_id);
		}
	}

	public void clearCache() {
		// Empties both tiers, so every later request goes back to the web or MediaStore.
		memoryCache.clear();
		fileCache.clear();
	}

}
