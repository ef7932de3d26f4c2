/*
 * Holds one channel's fields as strings, plus a registered flag. One constructor fills the fields
 * from a JSON object's text and takes the description from the push key; the other takes each
 * value directly. Only the second sets the flag, which otherwise starts false. Getters return the
 * fields unchanged, and setRegistered is the only mutator.
 */
package com.taltario.fl1.cr1.backend.interchange.util;

import com.taltario.fl1.cr1.backend.interchange.enums.JSONTagNewsChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;

import java.io.Serializable;

public class NewsChannel implements Serializable, IChannel {
    private static final String TAG = "PortalApp";
    private static final long serialVersionUID = 5049713432538295724L;
    private String mId = null;
    private String mUrl = null;
    private String mName = null;
    private String mDescription = null;
    private String mUpdatedTime = null;
    private String mCreatedTime = null;
    private boolean mIsRegistered = false;

    /**
     * Reparses jsonApp once per field, six times in all. A missing key, or text that fails to
     * parse, leaves that field null instead of throwing.
     */
    public NewsChannel(String jsonApp) {
        mId = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.OBJECT_ID);
        mName = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.NAME);
        mUrl = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.URL);
        mDescription = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.PUSH);
        mUpdatedTime = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.UPDATED_AT);
        mCreatedTime = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.CREATED_AT);
    }

    /**
     * Stores the arguments as given, nulls included; objectId comes third here although it backs
     * getId.
     */
    public NewsChannel(String name, String url, String objectId, String description, String updatedTime, String createdTime, boolean isRegistered) {
        mName = name;
        mUrl = url;
        mId = objectId;
        mDescription = description;
        mUpdatedTime = updatedTime;
        mCreatedTime = createdTime;
        mIsRegistered = isRegistered;

    }

    @Override
    public String getStartUrl() {
        return mUrl;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getUpdatedTime() {
        return mUpdatedTime;
    }

    @Override
    public String getCreatedTime() {
        return mCreatedTime;
    }

    @Override
    public boolean isRegistered() {
        return mIsRegistered;
    }

    @Override
    public void setRegistered(boolean isRegistered) {
        mIsRegistered = isRegistered;
    }
}
