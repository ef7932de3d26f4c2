package com.taltario.fl1.lazyloader.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.taltario.fl1.lazyloader.cache.disc.FileCache;
import com.taltario.fl1.lazyloader.cache.memory.ImageMemoryCache;

import java.io.File;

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
     * Moves file into the disc cache, unless it is already this URL's cache file.
     */
    public void putIntoDisc(String url, File file) {
        File cached = getFromDisc(url);
        if (!cached.equals(file)) {
            file.renameTo(cached);
        }
    }
}
