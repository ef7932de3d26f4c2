/*
 * Wraps the channels parsed from one reply, as NewsChannelList does.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

import java.util.List;

public interface IChannelList {
    List<IChannel> getList();
}
