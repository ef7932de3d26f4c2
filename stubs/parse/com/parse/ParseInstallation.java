/*
 * Stand-in for the Parse SDK's ParseInstallation: one installation object per process, saved
 * nowhere.
 */
package com.parse;

public class ParseInstallation extends ParseObject {
    private static final ParseInstallation mCurrent = new ParseInstallation();

    private ParseInstallation() {
        super("_Installation");
    }

    /**
     * Always the same in-memory object with no fields set, and it is never saved, whereas the
     * SDK's current installation is stored on the device.
     */
    public static ParseInstallation getCurrentInstallation() {
        return mCurrent;
    }
}
