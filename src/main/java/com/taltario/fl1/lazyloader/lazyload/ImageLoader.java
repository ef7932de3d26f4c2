package com.taltario.fl1.lazyloader.lazyload;

import android.content.Context;

import com.taltario.fl1.lazyloader.R;

import java.io.IOException;

/**
 * The list adapters' image loader: a LazyImageLoader that shows album_save_btn when a load fails.
 */
public class ImageLoader extends LazyImageLoader {

    public ImageLoader(Context context) throws IOException {
        super(context, R.drawable.album_save_btn);
    }
}
