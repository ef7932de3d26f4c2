/*
 * Names the channel-service operations, and each constant carries a fixed lowercase string
 * returned by value(); it holds the same set as PortalOperation minus GET_PROGRAM_LIST.
 */
package com.taltario.fl1.cr1.backend.interchange.enums;

public enum NewsChannelOperation {
    SIGNIN("signin"),
    LOGOUT("logout"),
    IS_LOGGED_IN("isloggedin"),
    GET_APPLIST("getapplist"),
    GET_CHANNEL_LIST("getchannellist");

    private String value;

    private NewsChannelOperation(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
