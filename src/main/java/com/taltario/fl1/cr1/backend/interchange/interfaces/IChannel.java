/*
 * Read view of one channel, whose registered flag is its only settable property.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

public interface IChannel {
    String getStartUrl();

    String getId();

    String getName();

    String getDescription();

    String getUpdatedTime();

    String getCreatedTime();

    boolean isRegistered();

    void setRegistered(boolean state);
}
