/*
 * Plain data holder for one web app, filled from a channel or a database row.
 */
package com.taltario.fl1.webappautoupdate;

public class WebAppModel
{

    public String mName = null;
    public String mStartPageUrl = null;
    public String mId = null;
    public String mDescription = null;
    public String mUpdatedTime = null;
    public String mCreatedTime = null;
    public boolean mIsRegistered = false;
}
