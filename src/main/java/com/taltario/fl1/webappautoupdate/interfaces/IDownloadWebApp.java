/*
 * Notifies a listener when a web app download finishes, passing the affected item.
 */
package com.taltario.fl1.webappautoupdate.interfaces;

import com.taltario.fl1.webappautoupdate.WebAppModel;

public interface IDownloadWebApp{
    void onDownloadWebAppFinished(WebAppModel webAppItem);
}
