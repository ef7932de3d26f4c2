/*
 * Lists the three actions a click on a web app entry can request.
 */
package com.taltario.fl1.webappautoupdate.enums;

public enum WebAppClickEnum {
    WEB_APP_OPEN,
    WEB_APP_ADD,
    WEB_APP_DEL,
}
