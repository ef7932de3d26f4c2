package com.taltario.fl1.lazyloader.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.taltario.fl1.lazyloader.cache.disc.FileCache;
import com.taltario.fl1.lazyloader.cache.memory.ImageMemoryCache;
import com.taltario.fl1.lazyloader.lazyload.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide memory and disc cache for LazyLoader.
 */
public class CacheManager {
    private static CacheManager mInstance = null;
    private static Object mInstanceLock = new Object();
    private ImageMemoryCache mMemoryCache = new ImageMemoryCache();
    private FileCache mFileCache;

    private CacheManager(Context context) {
        mFileCache = new FileCache(context);
    }

    public static CacheManager getInstance(Context context) {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                mInstance = new CacheManager(context);
            }
        }
        return mInstance;
    }

    public static void deleteInstance() {
        synchronized (mInstanceLock) {
            mInstance = null;
        }
    }

    public void clearMemoryCache() {
        mMemoryCache.clear();
    }

    public Object getFromMemory(String url) {
        return mMemoryCache.get(url);
    }

    public boolean putIntoMemory(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
        return true;
    }

    /**
     * The cache file of this URL, whether or not it exists yet.
     */
    public File getFromDisc(String url) {
        return mFileCache.getFile(url);
    }

    /**
     * Copies file into the disc cache, unless it is already this URL's cache file.
     */
    public void putIntoDisc(String url, File file) throws IOException {
        File cached = getFromDisc(url);
        if (!cached.equals(file)) {
            InputStream is = new FileInputStream(file);
            OutputStream os = new FileOutputStream(cached);
            Utils.copyStream(is, os);
            os.close();
            is.close();
        }
    }
}
