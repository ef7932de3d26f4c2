/*
 * Implements IParser by handing each call to a constructor in the util package: NewsChannelList,
 * NewsProgramList or NewsChannel. Any exception those constructors throw is logged and swallowed,
 * so callers get null instead and must check for it. The parser keeps no state besides its
 * constants, so one instance can serve any number of replies.
 */
package com.taltario.fl1.cr1.backend.interchange.parser;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgramList;
import com.taltario.fl1.cr1.backend.interchange.util.Log;
import com.taltario.fl1.cr1.backend.interchange.util.NewsChannel;
import com.taltario.fl1.cr1.backend.interchange.util.NewsChannelList;
import com.taltario.fl1.cr1.backend.interchange.util.NewsProgramList;

import java.io.Serializable;

public class NewsChannelParser implements Serializable, IParser {
    private static final String TAG = "NewsChannelParser";
    private static final long serialVersionUID = 5568568130750671648L;


    @Override
    public IChannelList getChannelList(String jsonResult) {
        NewsChannelList al = null;
        try {
            // A null jsonResult yields an empty list, while a malformed reply makes the
            // constructor throw, and that ends here as a null return.
            al = new NewsChannelList(jsonResult);
        } catch (Exception err) {
            Log.e(TAG, "getApp", err);
        }
        return al;
    }

    @Override
    public IProgramList getProgramList(String jsonResult) {
        NewsProgramList al = null;
        try {
            // Same contract as getChannelList: null input gives an empty list, and a constructor
            // failure gives null.
            al = new NewsProgramList(jsonResult);
        } catch (Exception err) {
            Log.e(TAG, "getApp", err);
        }
        return al;
    }

    @Override
    public IChannel getChannel(String name, String url, String objectId, String description, String updatedTime, String createdTime, boolean isRegistered) {
        NewsChannel newsChannel = null;
        try {
            // NewsChannel's field constructor only assigns its arguments, so this path returns the
            // new object.
            newsChannel = new NewsChannel(name, url, objectId, description, updatedTime, createdTime, isRegistered);
        } catch (Exception err) {
            Log.e(TAG, "getApp", err);
        }
        return newsChannel;
    }
}
