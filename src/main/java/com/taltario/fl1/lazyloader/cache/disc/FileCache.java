package com.taltario.fl1.lazyloader.cache.disc;

import android.content.Context;

import com.taltario.fl1.lazyloader.lazyload.Utils;

import java.io.File;

/**
 * Files named by the hash of their URL, in one cache folder.
 */
public class FileCache {
    private static final String CACHE_DIR_NAME = "__filecache";
    private File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = Utils.createCacheDir(context, CACHE_DIR_NAME);
    }

    /**
     * The file for this URL; it exists only once something was written to it.
     */
    public File getFile(String url) {
        return new File(mCacheDir, String.valueOf(url.hashCode()));
    }

    public void clear() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
