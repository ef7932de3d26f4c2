/*
 * Stand-in for the Parse SDK's ParseAnalytics: app-open tracking is accepted and sent nowhere.
 */
package com.parse;

import android.content.Intent;

public class ParseAnalytics {
    /**
     * The body is empty: the Parse SDK would record an app-open analytics event here.
     */
    public static void trackAppOpened(Intent intent) {
    }
}
