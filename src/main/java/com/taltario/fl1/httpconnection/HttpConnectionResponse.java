/*
 * Holds the parts of one HTTP reply that the senders fill in: body text, status code, the
 * connection's input stream and the MIME type. It only stores values; unset fields stay null, and
 * the status stays 0.
 */
package com.taltario.fl1.httpconnection;

import java.io.InputStream;

public class HttpConnectionResponse {

    private String mHtml = null;
    private int mStatusCode = 0;
    private InputStream mInputStream = null;
    private String mMimeType = null;

    public String getHtml () {
        return mHtml;
    }
    public void setHtml (String html) {
        this.mHtml = html;
    }
    public int getStatusCode () {
        return mStatusCode;
    }
    public void setStatusCode (int statuscode) {
        this.mStatusCode = statuscode;
    }
    public InputStream getInputStream () {
        return mInputStream;
    }
    public void setInputStream (InputStream input) {
        this.mInputStream = input;
    }
    public String getMimeType () {
        return mMimeType;
    }
    public void setMimeType (String type) {
        this.mMimeType = type;
    }
}
