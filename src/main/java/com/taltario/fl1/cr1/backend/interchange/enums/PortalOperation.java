/*
 * Tags which service operation a callback reports on, since IServiceCallback receives one of
 * these; value() gives the constant's fixed lowercase string, such as getprogramlist.
 */
package com.taltario.fl1.cr1.backend.interchange.enums;

public enum PortalOperation {
    SIGNIN("signin"),
    LOGOUT("logout"),
    IS_LOGGED_IN("isloggedin"),
    GET_APPLIST("getapplist"),
    GET_CHANNEL_LIST("getchannellist"),
    GET_PROGRAM_LIST("getprogramlist");

    private String value;

    private PortalOperation(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
