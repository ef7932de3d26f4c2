/*
 * Callbacks a downloader uses to check connectivity, signal readiness and report progress.
 */
package com.taltario.fl1.webappautoupdate.interfaces;

public interface IDownloadProgressCB{
    boolean isConnectivityLosted();
    void prepareToDownloadComplete();
    void getDownloadedStatus(int count,int lengthOfFile,float progress);
}
