/*
 * Contract for handling a click on a web app entry, given its URL, list position, action type and
 * a download listener.
 */
package com.taltario.fl1.webappautoupdate.interfaces;

import com.taltario.fl1.webappautoupdate.WebAppModel;
import com.taltario.fl1.webappautoupdate.enums.WebAppClickEnum;

public interface IOnClickWebApp {
    WebAppModel onClickWebApp(String url, int viewIndex, WebAppClickEnum clickType, IDownloadWebApp iDownloadWebApp);
}
