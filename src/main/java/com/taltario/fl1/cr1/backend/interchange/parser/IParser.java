/*
 * Turns raw reply strings into channel and program lists and builds a single channel from field
 * values; NewsChannelParser implements it and returns null whenever construction throws.
 */
package com.taltario.fl1.cr1.backend.interchange.parser;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgramList;

public interface IParser {
    IChannelList getChannelList(String serverResult);

    IProgramList getProgramList(String jsonResult);

    IChannel getChannel(String name, String url, String objectId, String description, String updatedTime, String createdTime, boolean isRegistered);
}
