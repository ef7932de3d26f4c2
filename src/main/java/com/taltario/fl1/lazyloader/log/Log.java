package com.taltario.fl1.lazyloader.log;

/**
 * The lazy loader's log calls, passed on to android.util.Log.
 */
public class Log extends com.taltario.fl1.cr1.backend.interchange.util.Log {
}
