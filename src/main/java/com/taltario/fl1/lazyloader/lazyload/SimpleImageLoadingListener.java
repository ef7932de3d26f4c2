/*
 * Gives empty implementations of all four ImageLoadingListener callbacks. LazyLoader accepts this
 * type, calls onLoadingStarted when queuing and onLoadingComplete(null) when a task finishes.
 */
package com.taltario.fl1.lazyloader.lazyload;

import android.graphics.Bitmap;

import com.taltario.fl1.lazyloader.lazyload.interfaces.ImageLoadingListener;

public class SimpleImageLoadingListener implements ImageLoadingListener
{
    @Override
    public void onLoadingStarted()
    {
        
    }

    @Override
    public void onLoadingFailed(Exception failReason)
    {
        
    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage)
    {
        
    }

    @Override
    public void onLoadingCancelled()
    {
        
    }
}
