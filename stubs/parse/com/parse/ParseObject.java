/*
 * Stand-in for the Parse SDK's ParseObject (Parse is a push and analytics service that is not
 * rebuilt here): it keeps its fields in memory and saving sends nothing anywhere.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {
    private final String mClassName;
    private final Map<String, Object> mFields = new HashMap<String, Object>();

    public ParseObject(String className) {
        mClassName = className;
    }

    /**
     * Null keys and values are stored without complaint, whereas the Parse SDK's put rejects them
     * with an IllegalArgumentException.
     */
    public void put(String key, Object value) {
        mFields.put(key, value);
    }

    /**
     * The body is empty, so nothing is sent, whereas the Parse SDK saves the object to the Parse
     * server in the background.
     */
    public void saveInBackground() {
    }
}
