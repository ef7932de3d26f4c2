/*
 * Service operations, each taking an IServiceCallback and returning a boolean; fetching a program
 * list also needs the channel it belongs to.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

public interface IService {
    boolean login(IServiceCallback handlers);

    boolean logout(IServiceCallback handlers);

    boolean isLoggedIn(IServiceCallback handlers);

    boolean getAppList(IServiceCallback handlers);

    boolean getChannelList(IServiceCallback handlers);

    boolean getProgramList(IServiceCallback handlers, IChannel channel);
}
