/*
 * Holds one program's id, start URL, description and timestamps as strings. One constructor reads
 * them from a JSON object's text using the channel key names, again taking the description from
 * push; the other stores the given values. Getters return the fields unchanged, and nothing
 * changes them after construction.
 */
package com.taltario.fl1.cr1.backend.interchange.util;

import com.taltario.fl1.cr1.backend.interchange.enums.JSONTagNewsChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;

import java.io.Serializable;

public class NewsProgram implements Serializable, IProgram {
    private static final String TAG = "NewsProgram";
    private static final long serialVersionUID = 5049713432538295724L;
    private String mId = null;
    private String mUrl = null;
    private String mDescription = null;
    private String mUpdatedTime = null;
    private String mCreatedTime = null;

    /**
     * Each field triggers its own parse of jsonApp, and an absent key or unparseable text leaves
     * that field null.
     */
    public NewsProgram(String jsonApp) {
        mId = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.OBJECT_ID);
        mUrl = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.URL);
        mDescription = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.PUSH);
        mUpdatedTime = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.UPDATED_AT);
        mCreatedTime = JSONUtil.getStringfromJSONObject(jsonApp, JSONTagNewsChannel.CREATED_AT);
    }

    /**
     * The argument order differs from NewsChannel's: here the id comes first.
     */
    public NewsProgram(String objectId, String url, String description, String updatedTime, String createdTime) {
        mId = objectId;
        mUrl = url;
        mDescription = description;
        mUpdatedTime = updatedTime;
        mCreatedTime = createdTime;
    }

    public String getStartUrl() {
        return mUrl;
    }

    public String getId() {
        return mId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getUpdatedTime() {
        return mUpdatedTime;
    }

    public String getCreatedTime() {
        return mCreatedTime;
    }
}
