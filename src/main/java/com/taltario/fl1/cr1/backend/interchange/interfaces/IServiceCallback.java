/*
 * Single callback naming which PortalOperation finished, with an integer code and a message text.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

import com.taltario.fl1.cr1.backend.interchange.enums.PortalOperation;

public interface IServiceCallback {
    void onFinishServiceOperator(PortalOperation operation, int errcode, String errmsg);
}
