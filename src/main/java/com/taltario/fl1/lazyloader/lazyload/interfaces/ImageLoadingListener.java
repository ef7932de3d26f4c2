package com.taltario.fl1.lazyloader.lazyload.interfaces;

import android.graphics.Bitmap;

/**
 * Lifecycle callbacks for one image load. All methods must be implemented; the Simple listener
 * classes give empty defaults.
 */
public interface ImageLoadingListener
{
    /**
    * Is called when image loading task was started
    */
    public void onLoadingStarted();

    /**
    * Is called when an error occurred during image loading
    */
    public void onLoadingFailed(Exception failReason);

    /**
    * Is called when image loading task has finished
    */
    public void onLoadingComplete(Bitmap loadedImage);

    /**
    * Is called when image loading task was cancelled
    */
    public void onLoadingCancelled();
}
