/*
 * Key names looked up in the service's JSON replies: NewsChannel and NewsProgram read their fields
 * by them, and both list classes read RESULTS.
 */
package com.taltario.fl1.cr1.backend.interchange.enums;

public class JSONTagNewsChannel {
    public static final String OBJECT_ID = "objectId";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String PUSH = "push";
    public static final String UPDATED_AT = "updatedAt";
    public static final String CREATED_AT = "createdAt";
    public static final String RESULTS = "results";
}
