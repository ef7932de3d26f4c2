/*
 * Mutable holder, with public fields, for one photo's id, URL, like count and liked flag.
 */
package com.taltario.fl1.lazyloader.lazyload.data;

public class PhotoData 
{
    public String mPhotoId = null;
    public String mPhotoUrl = null;
    public int mLikesCount = 0;
    public boolean mLiked = false;
}
