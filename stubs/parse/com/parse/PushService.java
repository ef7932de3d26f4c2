/*
 * Stand-in for the Parse SDK's PushService: no push is received; it keeps the default callback
 * and the set of subscribed channel names in memory.
 */
package com.parse;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushService {
    /**
     * Stored by setDefaultPushCallback but never read in this stub, so no activity is ever opened
     * for a push.
     */
    private static Class<?> mDefaultCallback = null;
    private static final Set<String> mChannels = Collections.synchronizedSet(new HashSet<String>());

    public static void setDefaultPushCallback(Context context, Class<?> cls) {
        mDefaultCallback = cls;
    }

    /**
     * Only the channel name is recorded: the context, callback class and icon are ignored, and
     * unlike the SDK nothing registers with Parse, so no push arrives.
     */
    public static void subscribe(Context context, String channel, Class<?> cls, int icon) {
        mChannels.add(channel);
    }

    public static void unsubscribe(Context context, String channel) {
        mChannels.remove(channel);
    }

    /**
     * A copy of the in-memory names, so callers can't change the stub's set; the context is
     * ignored.
     */
    public static Set<String> getSubscriptions(Context context) {
        return new HashSet<String>(mChannels);
    }
}
