/*
 * Extends IParser with an app-list parse and a seven-argument app factory; getChannelList repeats
 * IParser's signature, so one method satisfies both.
 */
package com.taltario.fl1.cr1.backend.interchange.parser;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;

public interface INewsChannelParser extends IParser {
    IChannelList getAppList(String result);
    IChannelList getChannelList(String result);
    IChannel getApp(String name, String desc, String desc2, String desc3, String desc4, String desc5, String desc6);
}
