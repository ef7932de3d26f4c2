/*
 * Contract for displaying the image found at a URL in a given ImageView.
 */
package com.taltario.fl1.lazyloader.lazyload.interfaces;

import android.widget.ImageView;

public interface ImagesByUrlProjector 
{ 
    public void displayImage(String url, ImageView to_view);
}
