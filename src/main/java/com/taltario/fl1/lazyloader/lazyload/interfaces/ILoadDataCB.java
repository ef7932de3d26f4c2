/*
 * Callback that LazyLoader's worker thread calls with the requested URL and the cached object or
 * the decoded Bitmap.
 */
package com.taltario.fl1.lazyloader.lazyload.interfaces;

public interface ILoadDataCB 
{
    public void onLoadDataCB(String url, Object thumbnail_obj);
}
